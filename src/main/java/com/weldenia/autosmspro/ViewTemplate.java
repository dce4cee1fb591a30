/*
 * Shows a three-tab picker of SMS text sources: saved quick-text templates from the AutoSMSAdapter
 * database, calendar events, and phone contacts. onCreate applies the theme, fonts and listeners,
 * then starts LoadTemplateTask, which fills the three lists off the UI thread and afterwards calls
 * SetTemplates on the UI thread to build the tabs. Picking a quick text or an event closes the
 * screen and passes the text to ComposeSingleSMS when the type extra is 0, or to RescheduleSMS
 * otherwise. Picking a contact opens TemplateContactDetail. The fields tabFlag, searchType and
 * fitems are shared by the search box, the side index, the contact filter and the contact click
 * handler.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.Contact;
import com.weldenia.data.EventDetailLog;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.data.QuickTextLog;
import com.example.database.AutoSMSAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

public class ViewTemplate extends TabActivity {
	/**
	 * Current tab: 0 quick text, 1 events, 2 contacts; set by the tab listener, and the search box
	 * filters only while it is 2.
	 */
	int tabFlag=0;
	/**
	 * Read from the "type" extra, defaulting to 0 when no extras were passed; 0 routes chosen text
	 * to ComposeSingleSMS, any other value to RescheduleSMS, and it is forwarded to
	 * TemplateContactDetail.
	 */
	int type=0;
	Typeface robotoReguler;
	Typeface robotoBold;
	/**
	 * Rebuilt from the database by fillUpQuickText; QuickTextAdapter reads it by position, and the
	 * edit and delete actions change it in place.
	 */
	ArrayList<QuickTextLog> lstQuickText;
	LoadTemplateTask mLoadTemplateTask;
	/**
	 * Appended to by fillupEvents; the event adapter and the event click handler both index it by
	 * row position.
	 */
	ArrayList<EventDetailLog> lstEventLogText;
	/**
	 * The full, unfiltered contact list, appended to by fillupContact; each ContactAdapter takes
	 * copies of it, so filtering never shrinks it.
	 */
	ArrayList<Contact> lstContactLogText;
	ArrayList<Contact> lstFilterLogText;
	/**
	 * Database helper that is opened just before and closed just after each template query,
	 * insert, update or delete.
	 */
	AutoSMSAdapter objAdapter;
	private int indexListSize;
	/**
	 * The contacts the contact list currently shows, in row order; ContactAdapter's constructor
	 * resets it to all contacts and the filter replaces it with its matches.
	 */
	private ArrayList<Contact> fitems;
	/**
	 * 1 matches the search text anywhere in the lower-cased name, 2 matches only at its start;
	 * callers set it just before starting a filter because ContactFilter reads it while filtering.
	 */
	int searchType=1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is only printed, leaving the screen with whatever was set up
		// before it.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.templates);
			PreferenceSetting sharedPreferences=PreferenceSetting.getInstance(getApplicationContext());
			// Theme value 2 switches the main layout and the search box to the dark colours and
			// drawable.
			if (sharedPreferences.getTheme()==2) {
				findViewById(R.id.mainlayout).setBackgroundColor(getResources().getColor(R.color.darkbackgroundcolor));
				findViewById(R.id.editsearchtext).setBackgroundDrawable(getResources().getDrawable(R.drawable.darktextbackgroundshape));
				((EditText)findViewById(R.id.editsearchtext)).setTextColor(getResources().getColor(R.color.theme_white));
			}
			Bundle extras = getIntent().getExtras();
			robotoReguler=Typeface.createFromAsset(getAssets(),"Roboto-Regular.ttf");
			robotoBold=Typeface.createFromAsset(getAssets(),"Roboto-Bold.ttf");
			if (extras != null) {
				type = extras.getInt("type");
			}
			((EditText)findViewById(R.id.editsearchtext)).setTypeface(robotoReguler);
			// The search box stays hidden until the contacts tab is selected.
			findViewById(R.id.editsearchtext).setVisibility(View.GONE);
			((Button)findViewById(R.id.btn_add)).setTypeface(robotoReguler);
			((Button)findViewById(R.id.btn_cancel)).setTypeface(robotoReguler);
			findViewById(R.id.btn_add).setOnClickListener(mClickListener);
			findViewById(R.id.btn_cancel).setOnClickListener(mClickListener);
			// The lists must exist before the load task starts, since the fill methods append to
			// them and the adapters read their sizes.
			lstQuickText=new ArrayList<QuickTextLog>();
			lstEventLogText=new ArrayList<EventDetailLog>();
			lstContactLogText=new ArrayList<Contact>();
			objAdapter=new AutoSMSAdapter(this);
			((EditText)findViewById(R.id.editsearchtext)).addTextChangedListener(new TextWatcher() { 
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try{
						// Only the contacts tab filters; the contact list's adapter is a
						// ContactAdapter, which is Filterable, and searchType 1 makes typed text
						// match anywhere in a name.
						if(tabFlag==2){
							searchType =1;
							((Filterable) ((ListView)findViewById(R.id.contact_list)).getAdapter()).getFilter().filter(s);  
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			((ListView)findViewById(R.id.contact_list)).setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
					try{
						// finish() only marks the activity to close, so the next statement still
						// starts the detail screen.
						finish();
						// The contact is taken by row position from fitems, the rows the list
						// shows, so a filter that narrowed the rows picks the contact tapped.
						startActivity(new Intent(ViewTemplate.this,TemplateContactDetail.class).putExtra("type",type).putExtra("contactid", fitems.get(position).contactid+"").putExtra("displayname", fitems.get(position).getName()));
					}catch (Exception ce) {
						ce.printStackTrace();
					}
				}
			});
			((ListView)findViewById(R.id.event_list)).setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
					try{
						finish();
						// Each field already carries its label from fillupEvents, so the text
						// looks like "\nTitle: Lunch\nDesc: -\nStart: ...\nStop: ...\nLoation:
						// Home", beginning with a newline.
						String value="\n"+lstEventLogText.get(position).title+"\n"+lstEventLogText.get(position).desc+"\n"+lstEventLogText.get(position).sTime+"\n"+lstEventLogText.get(position).eTime+"\n"+lstEventLogText.get(position).location;
						if(type==0){
							ComposeSingleSMS.GetTextFromOtherScreen(value);
						}else{
							RescheduleSMS.GetTextFromotherScreen(value);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The lists are loaded in the background; the tabs are only built in onPostExecute,
			// after the lists are filled.
			mLoadTemplateTask=new LoadTemplateTask();
			mLoadTemplateTask.execute();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by the add and cancel buttons; it tells them apart by comparing the clicked view with
	 * the views found by id.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==findViewById(R.id.btn_cancel)){
				finish();
			}
			// The add button opens a dialog with the same layout used for editing a template.
			if(v==findViewById(R.id.btn_add)){
				final Dialog pd = new Dialog(ViewTemplate.this);
				pd.setContentView(R.layout.addquicktext);
				pd.setTitle(getResources().getString(R.string.text_addnewshorttext));
				pd.show();
				((Button)pd.findViewById(R.id.btn_save)).setTypeface(robotoBold);
				((EditText)pd.findViewById(R.id.editquicktext)).setTypeface(robotoBold);
				((Button)pd.findViewById(R.id.btn_save)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Text that is empty after trimming is refused with a toast and the dialog
						// stays open; accepted text is stored untrimmed.
						if(((EditText)pd.findViewById(R.id.editquicktext)).getText().toString().trim().length()>0){
							long intReturn;
							objAdapter.open();
							intReturn=objAdapter.insertTemplateEntry(((EditText)pd.findViewById(R.id.editquicktext)).getText().toString());
							objAdapter.close();
							// An insert result above 0 counts as success; the whole list is then
							// reloaded from the database so the new entry comes with its id, and a
							// new adapter shows it. The dialog closes in either case.
							if(intReturn>0){
								fillUpQuickText();
								((ListView) findViewById(R.id.quicktext_list)).setAdapter(new QuickTextAdapter(ViewTemplate.this));
							}
							pd.dismiss();
						}else{
							((EditText)pd.findViewById(R.id.editquicktext)).requestFocus();
							Toast.makeText(ViewTemplate.this, "Please enter text", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	};
	
	/**
	 * Builds the three tabs; it must run after the lists are filled, which is why only
	 * LoadTemplateTask.onPostExecute calls it.
	 */
	public void SetTemplates(){
		try{
			final TabHost tabHost=getTabHost();
			// The tab tags are the localized tab labels, and the change listener identifies tabs
			// by comparing tabId with them.
			final String LIST1_TAB_TAG=getResources().getString(R.string.text_quicktext);
			final String LIST2_TAB_TAG=getResources().getString(R.string.text_events);
			final String LIST3_TAB_TAG=getResources().getString(R.string.text_contacts);
			// The listener is set before any tab is added, so it is already in place when the tabs
			// are first selected.
			tabHost.setOnTabChangedListener(new OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					try{
						// All tabs are recoloured light green, then the current one dark green, so
						// only the selected tab stands out.
						for(int i=0;i<tabHost.getTabWidget().getChildCount();i++){ 
							tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#8cc152"));
						}
						tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#699a33"));  
						// Each tab gets a fresh adapter on every selection, so the list reflects
						// the current data.
						if(tabId.equals(LIST1_TAB_TAG)){
							tabFlag=0;
							findViewById(R.id.editsearchtext).setVisibility(View.GONE);
							findViewById(R.id.sideIndex).setVisibility(View.GONE);
							findViewById(R.id.add_template).setVisibility(View.VISIBLE);
							ListView listview = (ListView)findViewById(R.id.quicktext_list);
							listview.setAdapter(new QuickTextAdapter(ViewTemplate.this));
						}
						if(tabId.equals(LIST2_TAB_TAG)){
							findViewById(R.id.editsearchtext).setVisibility(View.GONE);
							tabFlag=1;
							ListView listview = (ListView)findViewById(R.id.event_list);
							listview.setAdapter(new EventListAdapter(ViewTemplate.this));
							findViewById(R.id.add_template).setVisibility(View.GONE);
							findViewById(R.id.sideIndex).setVisibility(View.GONE);
						}
						// A new ContactAdapter resets fitems to all contacts, so any earlier
						// filter is dropped even though the search box keeps its text.
						if(tabId.equals(LIST3_TAB_TAG)){
							findViewById(R.id.editsearchtext).setVisibility(View.VISIBLE);
							tabFlag=2;
							ListView listview = (ListView)findViewById(R.id.contact_list);
							listview.setAdapter(new ContactAdapter(ViewTemplate.this,lstContactLogText));
							findViewById(R.id.add_template).setVisibility(View.GONE);
							findViewById(R.id.sideIndex).setVisibility(View.VISIBLE);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The content factories hand back the ListViews already in the layout instead of
			// creating new views.
			tabHost.addTab(tabHost.newTabSpec(LIST1_TAB_TAG).setIndicator(LIST1_TAB_TAG).setContent(new TabContentFactory() {
				@Override public View createTabContent(String tag) {
					return ((ListView)findViewById(R.id.quicktext_list));
				}
			}));
			tabHost.addTab(tabHost.newTabSpec(LIST2_TAB_TAG).setIndicator(LIST2_TAB_TAG).setContent(new TabContentFactory() {
				@Override public View createTabContent(String tag) {
					return ((ListView)findViewById(R.id.event_list));
				}
			}));
			tabHost.addTab(tabHost.newTabSpec(LIST3_TAB_TAG).setIndicator(LIST3_TAB_TAG).setContent(new TabContentFactory() {
				@Override public View createTabContent(String tag) {
					return ((ListView)findViewById(R.id.contact_list));
				}
			}));
			// Initial colours match the tab listener: tab 0 selected in dark green, the others
			// light green.
			for(int i=0;i<tabHost.getTabWidget().getChildCount();i++){
				if(i==0){
					tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#699a33")); 
				}else{
					tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#8cc152")); 
				}
			}
			tabHost.setCurrentTab(0);
			// The three tab titles are styled by fixed indices 0 to 2, which match the three
			// addTab calls above: multi-line, centred, bold, white, size 18.
			final TextView title=(TextView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
			title.setSingleLine(false);
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setTypeface(robotoBold);
			title.setTextColor(Color.WHITE); 
			title.setTextSize(18);
			final TextView title1=(TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
			title1.setSingleLine(false);
			title1.setGravity(Gravity.CENTER_HORIZONTAL);
			title1.setTypeface(robotoBold);
			title1.setTextColor(Color.WHITE);
			title1.setTextSize(18);
			final TextView title2=(TextView)tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);  
			title2.setSingleLine(false);
			title2.setGravity(Gravity.CENTER_HORIZONTAL);
			title2.setTypeface(robotoBold);
			title2.setTextColor(Color.WHITE);
			title2.setTextSize(18);
			// Each tab is set to a height of 50 dp, converted to pixels for the current display.
			tabHost.getTabWidget().getChildAt(0).getLayoutParams().height =(int) FunctionsUtil.convertDpToPixel(50,this);
			tabHost.getTabWidget().getChildAt(1).getLayoutParams().height =(int) FunctionsUtil.convertDpToPixel(50,this);
			tabHost.getTabWidget().getChildAt(2).getLayoutParams().height =(int) FunctionsUtil.convertDpToPixel(50,this);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adapter for the quick-text list; its row count and row text come straight from lstQuickText,
	 * and tapping a row opens a menu to use, edit or delete that text.
	 */
	public class QuickTextAdapter extends BaseAdapter{
		/**
		 * One builder is shared by all rows; each tap replaces its items listener, so the menu
		 * acts on the row just tapped.
		 */
		AlertDialog.Builder alert = new AlertDialog.Builder(ViewTemplate.this); 
		/**
		 * The order of these labels must match the switch cases 0, 1 and 2 in the menu handler.
		 */
		String[] menus = new String[] { 
				getResources().getString(R.string.btn_add), 
				getResources().getString(R.string.btn_edit),
				getResources().getString(R.string.text_delete)};
		private final Activity context; 
		public QuickTextAdapter(Activity context) {
			this.context=context;
		}
		@Override
		public int getCount() {
			return lstQuickText.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the QuickTextLog at that position.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view=convertView;
			try{
				// A row view is inflated only when none is offered for reuse; the theme picks the
				// dark or light row layout.
				if(convertView==null){
					LayoutInflater inflator=context.getLayoutInflater(); 
					PreferenceSetting sharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
					if (sharedPreferences.getTheme() ==2) {
						view=inflator.inflate(R.layout.darkquicktext,null);
					}else{
						view=inflator.inflate(R.layout.quicktext,null);
					}
					// The click listener is added only when a row view is first made; it reads
					// the position the row was bound to last from its holder, so a row view
					// reused for another position acts on the text it shows.
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final int position = ((ViewHolder) v.getTag()).position;
							// Menu: use the text, edit it, or delete it
							alert.setItems(menus, new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) { 
									// Use: the screen closes and the text is passed on;
									// ComposeSingleSMS gets it with a leading space, RescheduleSMS
									// gets it unchanged.
									case 0:
										finish();
										if(type==0)
											ComposeSingleSMS.GetTextFromOtherScreen(" "+lstQuickText.get(position).quickText);
										else
											RescheduleSMS.GetTextFromotherScreen(lstQuickText.get(position).quickText);
										
										break; 
										
									// Edit: the dialog is filled with the current text; on save
									// the database row is updated by template id, and the list
									// entry is changed only if the update returned more than 0.
									case 1:
										final Dialog pd = new Dialog(ViewTemplate.this);
										pd.setContentView(R.layout.addquicktext);
										pd.show();
										((Button)pd.findViewById(R.id.btn_save)).setTypeface(robotoBold);
										((EditText)pd.findViewById(R.id.editquicktext)).setTypeface(robotoBold);
										((EditText)pd.findViewById(R.id.editquicktext)).setText(lstQuickText.get(position).quickText);
										((Button)pd.findViewById(R.id.btn_save)).setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												if(((EditText)pd.findViewById(R.id.editquicktext)).getText().toString().trim().length()>0)
												{
													long intReturn;
													objAdapter.open();
													intReturn=objAdapter.updateTemplateEntry(((EditText)pd.findViewById(R.id.editquicktext)).getText().toString(),lstQuickText.get(position).id);
													objAdapter.close();
													if(intReturn>0)
													{
														lstQuickText.get(position).quickText=((EditText)pd.findViewById(R.id.editquicktext)).getText().toString(); 
														ListView listview = (ListView)findViewById(R.id.quicktext_list);
														// The in-memory entry was already updated, so a new
														// adapter is enough and the database is not read
														// again.
														listview.setAdapter(new QuickTextAdapter(ViewTemplate.this));
													}
													pd.dismiss();
												}
												else
												{
													((EditText)pd.findViewById(R.id.editquicktext)).requestFocus();
													Toast.makeText(ViewTemplate.this, "Please enter text", Toast.LENGTH_LONG).show();
												}
											}
										});
										break;
									// Delete: the database row is removed by id, then the list
									// entry by position; a new adapter renumbers the remaining
									// rows.
									case 2:
										objAdapter.open();
										objAdapter.deleteTemplateEntry(lstQuickText.get(position).id);
										objAdapter.close();
										lstQuickText.remove(position);
										ListView listview = (ListView)findViewById(R.id.quicktext_list);
										listview.setAdapter(new QuickTextAdapter(ViewTemplate.this));
										break;
									} 
								} 
							}); 
							alert.show();
						}
					});
					ViewHolder viewHolder=new ViewHolder();
					viewHolder.text=(TextView)view.findViewById(R.id.tvtext);
					((TextView)view.findViewById(R.id.tvtext)).setTypeface(robotoReguler);
					view.setTag(viewHolder);
				}
				// Every call rebinds the row's position and text, including for reused views.
				ViewHolder holder=(ViewHolder)view.getTag();
				holder.position=position;
				holder.text.setText(lstQuickText.get(position).quickText);
				view.setTag(holder);
			} catch (Exception e){
				e.printStackTrace();
			}
			return view;
		}
		class ViewHolder{
			protected TextView text; 
			protected int position;
		}
	}
	
	/**
	 * Adapter for the contacts list with name filtering; ContactList keeps the unfiltered copy,
	 * while the shared fitems holds the rows now shown.
	 */
	public class ContactAdapter  extends ArrayAdapter<Contact>{
		private final Activity context;
		String[] sections;
		private Filter filter;  
		private ArrayList<Contact> ContactList;
		public ContactAdapter(Activity context,ArrayList<Contact> items) { 
			// The superclass gets its own copy, so the clear and add calls in publishResults never
			// touch lstContactLogText.
			super(context, R.layout.templatecontact, new ArrayList<Contact>(items));
			this.context=context;
			ContactList=new ArrayList<Contact>(items);
			// Resetting fitems here keeps row text and contact taps in step with a new, unfiltered
			// adapter.
			fitems=new ArrayList<Contact>(items);
			filter = new ContactFilter();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=convertView;
			try{
				if(convertView==null){
					LayoutInflater inflator=context.getLayoutInflater(); 
					PreferenceSetting sharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
					if (sharedPreferences.getTheme() ==2) {
						view=inflator.inflate(R.layout.darktemplatecontact,null);
					}else{
						view=inflator.inflate(R.layout.templatecontact,null);
					}
					ViewHolder viewHolder=new ViewHolder();
					viewHolder.name=(TextView)view.findViewById(R.id.tvname);
					viewHolder.name.setTypeface(robotoReguler);
					view.setTag(viewHolder);
				}
				ViewHolder holder=(ViewHolder)view.getTag();
				// The row count comes from the superclass list but the text comes from fitems;
				// publishResults refills both in the same order, so the two stay aligned.
				holder.name.setText(fitems.get(position).getName());
			}catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
		class ViewHolder{
			protected TextView name;
		}
		/**
		 * Custom Filter implementation for custom suggestions we provide.
		 */
		@Override 
		public Filter getFilter() {
			// The filter is normally created in the constructor; this check only covers the case
			// where it is still null.
			if (filter == null){
				filter = new ContactFilter();
			} 
			return filter; 
		}
		private class ContactFilter extends Filter {
			@Override 
			protected FilterResults performFiltering(CharSequence constraint) { 
				FilterResults results = new FilterResults();
				try{
					// Matching ignores case because both the constraint and each name are
					// lower-cased.
					String prefix = constraint.toString().toLowerCase();
					// An empty constraint, as sent by the "All" index entry, returns a copy of
					// every contact.
					if (prefix == null || prefix.length() == 0) {
						ArrayList<Contact> list = new ArrayList<Contact>(ContactList);
						results.values = list; 
						results.count = list.size(); 
					} else {
						final ArrayList<Contact> list = new ArrayList<Contact>(ContactList);
						final ArrayList<Contact> nlist = new ArrayList<Contact>();
						int count = list.size();
						for (int i=0; i<count; i++) {
							final Contact contact = list.get(i); 
							final String value = contact.getName().toLowerCase();
							// searchType 1: text search anywhere in the name, 2: index letter at the start
							if(searchType==1){
								if (value.contains(prefix)) {
									nlist.add(contact);
								}
							}else{
								if (value.startsWith(prefix)) {
									nlist.add(contact);
								}
							}
							// The results are assigned inside the loop, so when there are no
							// contacts at all they keep null values and a count of 0.
							results.values = nlist; 
							results.count = nlist.size();
							}
						}
				}catch (Exception e) {
					e.printStackTrace();
				}
				return results; 
			}
			@SuppressWarnings("unchecked") 
			@Override 
			protected void publishResults(CharSequence constraint, FilterResults results) {  
				try{
					if (results != null) {
						// fitems is replaced first, then the adapter's own list is cleared and
						// refilled from it in the same order.
						fitems = (ArrayList<Contact>) results.values;
						notifyDataSetChanged();
						clear(); 
						if(fitems!=null){
							int count = fitems.size(); 
							for (int i=0; i<count; i++) { 
								add(fitems.get(i)); 
								notifyDataSetInvalidated(); 
							} 
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	/**
	 * Replaces lstQuickText with all templates from the database, reading column 0 as the id and
	 * column 1 as the text; it runs in the background at load time and on the UI thread after an
	 * insert.
	 */
	public void fillUpQuickText(){
		 try{
			lstQuickText=null;
			lstQuickText=new ArrayList<QuickTextLog>(); 
			objAdapter.open();
			Cursor c =  objAdapter.getALLTemplate();
			// On a fresh cursor moveToNext moves to the first row; it returns false for an empty
			// result, which leaves the list empty.
			if(c.moveToNext()){
				do{
					QuickTextLog objText=new QuickTextLog(c.getInt(0),c.getString(1));
					lstQuickText.add(objText);
				}while(c.moveToNext());
			}
			c.close();
			objAdapter.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads every contact's id and display name, sorted by name ascending, skips rows with no
	 * name, and appends the rest to lstContactLogText without clearing it first.
	 */
	public void fillupContact(){
		try{
			Cursor c = null;
			c=getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts._ID,Contacts.DISPLAY_NAME }, null,null, Contacts.DISPLAY_NAME + " asc");
			if(c.moveToNext()){
				do{
					String name=c.getString(1);
					if(name!=null){
						Contact objContact=new Contact(c.getInt(0), name);
						lstContactLogText.add(objContact); 
					}
				}while(c.moveToNext());
			}
			c.close();
			// Build the alphabetical side index from the first letters of the names
			HashSet<String> lstPlacedData = new HashSet<String>();
			for (int i = 0; i < lstContactLogText.size(); i++) {
				// The first letter of each name is upper-cased in the default locale, and the set
				// removes duplicates; for example "anna", "Bob" and "Alex" give the index "All",
				// "A", "B" after the sort and the insert below.
				lstPlacedData.add(lstContactLogText.get(i).getName().toUpperCase(Locale.getDefault()).substring(0, 1));
			}
			ArrayList<String> lstalpha = new ArrayList<String>(lstPlacedData);
			Collections.sort(lstalpha);   
			lstalpha.add(0, "All");
			// A final copy lets the Runnable and the click listener use the list.
			final ArrayList<String> lstalphas = new ArrayList<String>(lstalpha);
			// fillupContact runs inside doInBackground, so the index adapter and listener are
			// attached on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ArrayAdapter<String> alphabaticalListAdapter;
					alphabaticalListAdapter = new ArrayAdapter<String>(ViewTemplate.this, android.R.layout.simple_list_item_1,lstalphas);
					((ListView)findViewById(R.id.sideIndex)).setAdapter(alphabaticalListAdapter);
					((ListView)findViewById(R.id.sideIndex)).setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,	int postion, long id) {
							// Entry 0 is "All", which clears the filter in substring mode; any
							// other entry filters by leading letter in prefix mode.
							if(postion!=0){
								searchType =2;
								((Filterable) ((ListView)findViewById(R.id.contact_list)).getAdapter()).getFilter().filter(lstalphas.get(postion));  
							}else{
								searchType =1;
								((Filterable) ((ListView)findViewById(R.id.contact_list)).getAdapter()).getFilter().filter("");  
							}
						}
					});
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adapter for the calendar-event list; every row shows the five labelled strings of one
	 * lstEventLogText entry.
	 */
	public class EventListAdapter extends BaseAdapter{
		private final Activity context; 
		public EventListAdapter(Activity context) {
			this.context=context;
		}
		@Override
		public int getCount() {
			return lstEventLogText.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=convertView;
			try{
				if(convertView==null){
					LayoutInflater inflator=context.getLayoutInflater(); 
					PreferenceSetting sharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
					if (sharedPreferences.getTheme() ==2) {
						view=inflator.inflate(R.layout.darkeventcontent,null);
					}else{
						view=inflator.inflate(R.layout.eventcontent,null);
					}
					ViewHolder viewHolder=new ViewHolder();
					viewHolder.tvTitle=(TextView)view.findViewById(R.id.tvtitle);
					viewHolder.tvTitle.setTypeface(robotoReguler);
					viewHolder.tvDesc=(TextView)view.findViewById(R.id.tvdesc);
					viewHolder.tvDesc.setTypeface(robotoReguler);
					viewHolder.tvSDate=(TextView)view.findViewById(R.id.tvsdate);
					viewHolder.tvSDate.setTypeface(robotoReguler);
					viewHolder.tvEDate=(TextView)view.findViewById(R.id.tvedate);
					viewHolder.tvEDate.setTypeface(robotoReguler);
					viewHolder.tvLocation=(TextView)view.findViewById(R.id.tvloc);
					viewHolder.tvLocation.setTypeface(robotoReguler);
					view.setTag(viewHolder);
				}
				ViewHolder holder=(ViewHolder)view.getTag();
				holder.tvSDate.setText(lstEventLogText.get(position).sTime);
				holder.tvEDate.setText(lstEventLogText.get(position).eTime);
				holder.tvTitle.setText(lstEventLogText.get(position).title);
				holder.tvDesc.setText(lstEventLogText.get(position).desc);
				holder.tvLocation.setText(lstEventLogText.get(position).location);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
		class ViewHolder{
			protected TextView tvTitle;
			protected TextView tvDesc;
			protected TextView tvSDate;
			protected TextView tvEDate;
			protected TextView tvLocation;
		}
	}
	
	/**
	 * Reads events from the calendar provider, newest start first, and turns each into five
	 * labelled strings, with "-" in place of each missing value.
	 */
	public void fillupEvents(){
		try{
			objAdapter.open();
			Cursor c = null;
			c=getContentResolver().query(Uri.parse("content://com.android.calendar/events"), (new String[] { "calendar_id", "title", "description","dtstart", "dtend", "eventLocation" }), null,null, "dtstart desc");
			 if(c.moveToNext()){
				 do{
					String title="Title: ";
					String desc="Desc: ";
					String sTime="Start: ";
					String eTime="Stop: ";
					String location="Loation: ";
					if(c.getString(1)!=null){
						title=title+c.getString(1);
					}else{
						title=title+"-"; 
					}
					if(c.getString(2)!=null){
						desc=desc+c.getString(2);
					}else{
						desc=desc+"-";
					}
					if(c.getString(3)!=null){
						// dtstart and dtend are read as millisecond strings, parsed to long and
						// formatted by FunctionsUtil.convertMillSecondsToDate.
						sTime=sTime+FunctionsUtil.convertMillSecondsToDate(ViewTemplate.this, Long.parseLong(c.getString(3)));
					}else{
						sTime=sTime+"-";
					}
					if(c.getString(4)!=null){
						eTime=eTime+FunctionsUtil.convertMillSecondsToDate(ViewTemplate.this, Long.parseLong(c.getString(4)));
					}else{
						if(!sTime.equals("-"))
							eTime=eTime+"All Day";
						else
							eTime=eTime+"-";
					}
					if(c.getString(5)!=null){
						location=location+c.getString(5);
					}else{
						location=location+"-";
					}
					// The constructor takes the values in the order title, description, start,
					// end, location.
					EventDetailLog objEvent=new EventDetailLog(title,desc,sTime,eTime,location);
					lstEventLogText.add(objEvent);
				 }while(c.moveToNext());
			 }
			c.close();
			objAdapter.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a progress dialog while the three lists load in the background, then builds the tabs
	 * or shows an error toast.
	 */
	private class LoadTemplateTask extends AsyncTask<Void, Void, BasicResponse> {
		private ProgressDialog dialog = new ProgressDialog(
				ViewTemplate.this);
		@Override
		protected void onPreExecute() {
			try {
				this.dialog.setMessage(getString(R.string.text_pleasewait));
				this.dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp = new BasicResponse();
			try{
				// Runs in the order quick text, events, contacts; each of these methods catches
				// and prints its own exceptions, so a failure there still ends with code 1 and
				// whatever was loaded.
				fillUpQuickText();
				fillupEvents();
				fillupContact();
				bResp.setCode(1);
			} catch (Exception e){
				bResp.setCode(0);
				e.printStackTrace();
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {
			try {
				if (this.dialog != null)
					this.dialog.dismiss();
				// Code 1 builds the tabs from the loaded lists; code 0 shows the error toast and
				// leaves the tabs unbuilt.
				if (result.getCode() == 1){
					SetTemplates();
				}
				if (result.getCode() == 0){
					Toast.makeText(getBaseContext(), getString(R.string.text_error), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onDestroy() {
		// After the superclass teardown, the lists, the database helper, the typefaces and the
		// task are dropped by setting them to null.
		super.onDestroy();
		try {
			lstQuickText=null;
			lstEventLogText=null;
			lstContactLogText=null;
			lstFilterLogText=null;
			objAdapter=null;
			robotoReguler=null;
			robotoBold=null;
			mLoadTemplateTask=null;
			hasSet=null;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	HashSet<String> hasSet = null;
}
