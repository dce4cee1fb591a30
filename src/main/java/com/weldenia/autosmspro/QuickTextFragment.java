/*
 * Lists saved short texts from the template table of AutoSMSAdapter, and lets the user add, edit
 * and delete them or send one back to the screen that opened this one. onCreateView wires the add
 * button and starts LoadQuickTextTask, which fills lstQuickText off the main thread through
 * fillUpQuickText and then puts a new QuickTextAdapter on the list. lstQuickText is the state all
 * parts share: adding reloads it from the database, deleting removes the entry by position, and
 * editing changes the entry in place. After each change a fresh adapter is set on
 * R.id.quicktext_list.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.data.QuickTextLog;
import com.example.database.AutoSMSAdapter;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;

import java.util.ArrayList;

public class QuickTextFragment extends Fragment{
	/**
	 * Holds id and text pairs read from the template table, in cursor order. The adapter reads it
	 * by row position, so the row positions must match this list.
	 */
	ArrayList<QuickTextLog> lstQuickText;
	/**
	 * Shared by the add and edit dialogs; each click overwrites it before its dialog is shown.
	 */
	Dialog.Builder builder = null;
	public static QuickTextFragment newInstance() {
		return new QuickTextFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.quick_text, container, false);
        // Starts empty so the list exists before the background load replaces it.
        lstQuickText = new ArrayList<QuickTextLog>();
        v.findViewById(R.id.btn_add).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				builder = null;
				builder = new SimpleDialog.Builder(R.style.SimpleDialog){
					@Override
					protected void onBuildDone(Dialog pd) {
						pd.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
						((Button) pd.findViewById(R.id.btn_save)).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								long intReturn;
								AutoSMSAdapter objAdapter = new AutoSMSAdapter(getActivity());

								// Text of only spaces counts as empty: "   " trims to length 0, so
								// the field gets focus, a toast is shown and the dialog stays
								// open. Text that is not empty is stored untrimmed.
								if (((EditText) pd.findViewById(R.id.editquicktext)).getText().toString().trim().length() <= 0) {
									((EditText) pd.findViewById(R.id.editquicktext)).requestFocus();
									Toast.makeText(getActivity(), "Please enter text",
											Toast.LENGTH_LONG).show();
								} else {
									objAdapter.open();
									intReturn = objAdapter.insertTemplateEntry(((EditText) pd.findViewById(R.id.editquicktext)).getText()
											.toString());
									objAdapter.close();
									// A result above zero means the insert worked. The whole list
									// is then reloaded so the new row comes back with its database
									// id. The dialog closes whether the insert worked or not.
									if (intReturn > 0) {
										fillUpQuickText();
										ListView quickList = (ListView) getActivity().findViewById(R.id.quicktext_list);
									    quickList.setAdapter(new QuickTextAdapter(getActivity()));
									}
									pd.dismiss();
								}
							}
						});
					}
				};
				builder.title(getResources().getString(R.string.text_addnewshorttext));
				builder.contentView(R.layout.addquicktext);
				DialogFragment fragment = DialogFragment.newInstance(builder);
	            fragment.show(getFragmentManager(), null);
			}
		});
        // Runs on the thread pool executor rather than the default serial one, so it does not wait
        // behind other AsyncTasks.
        new LoadQuickTextTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return v;
    }
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Builds a new list from the cursor, with column 0 as the id and column 1 as the text. An
	 * empty cursor leaves the list empty. Errors are printed and not rethrown, so callers carry on
	 * as if it worked, and the list keeps whatever rows were read before the error. It is called
	 * from the background task and also on the main thread after an insert.
	 */
	public void fillUpQuickText() {
		try {
			lstQuickText=null;
			lstQuickText=new ArrayList<QuickTextLog>();
			AutoSMSAdapter objAdapter=new AutoSMSAdapter(getActivity());
			objAdapter.open();
			Cursor c = objAdapter.getALLTemplate();
			if (c.moveToNext()) {
				do {
					QuickTextLog objText=new QuickTextLog(c.getInt(0), c.getString(1));
					lstQuickText.add(objText);
				} while (c.moveToNext());
			}
			c.close();
			objAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows a progress dialog, loads the list in the background, then on the main thread closes
	 * the dialog and either attaches the adapter or shows an error toast.
	 */
	private class LoadQuickTextTask extends AsyncTask<Void, Void, BasicResponse> {
        /**
         * Created when the task is constructed, inside onCreateView, while the fragment has an
         * activity.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());
        @Override
        protected void onPreExecute() {
            try {
                dialog.setMessage(QuickTextFragment.this.getString(R.string.text_pleasewait));
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected BasicResponse doInBackground(final Void... unused) {
            BasicResponse bResp = new BasicResponse();
            try {
            	fillUpQuickText();
                // Code 1 means success and code 0 means failure; onPostExecute checks only these
                // two values.
                bResp.setCode(1);
            } catch (Exception e) {
            	bResp.setCode(0);
                e.printStackTrace();
            }
            return bResp;
        }

        protected void onPostExecute(final BasicResponse result) {
            try {
                if (dialog != null)
                    dialog.dismiss();
                if (result.getCode() == 1) {
                	ListView quickList = (ListView) getActivity().findViewById(R.id.quicktext_list);
    			    quickList.setAdapter(new QuickTextAdapter(getActivity()));
                }
                if (result.getCode() == 0) {
                	Toast.makeText(getActivity(), getString(R.string.text_error),
						Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	/**
	 * Builds one row for each entry in lstQuickText. The row buttons act on the entry at that
	 * row's position and then rebuild the list with a new adapter.
	 */
	public class QuickTextAdapter extends BaseAdapter {
		private final Activity context;
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		String[] menus = { getResources().getString(R.string.btn_add),
				getResources().getString(R.string.btn_edit),
				getResources().getString(R.string.text_delete) };

		class ViewHolder {
			protected TextView text;
			Button mEdit, mDelete,mSendNow;
		}
		public QuickTextAdapter(Activity context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return lstQuickText.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the entry. getItemId does the same, so item ids are
			// positions, not database ids.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView , ViewGroup parent) {
			View view = null;
			try {
				// A row's child views are looked up only when it is first inflated and are kept in
				// its tag; recycled rows reuse them.
				if (convertView == null) {
					LayoutInflater inflator = context.getLayoutInflater();
					view = inflator.inflate(R.layout.quicktext_item, null);
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.text = (TextView) view.findViewById(R.id.tvtext);
					viewHolder.mSendNow=(Button) view.findViewById(R.id.btn_send_now);
					viewHolder.mDelete=(Button) view.findViewById(R.id.btn_delete);
					viewHolder.mEdit=(Button) view.findViewById(R.id.btn_edit);
					view.setTag(viewHolder);
				}else{
					view = convertView;
				}
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.text.setText(lstQuickText.get(position).quickText);
				// Listeners are set again on every bind, so a recycled row's buttons act on the
				// position it now shows.
				holder.mDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AutoSMSAdapter objAdapter=new AutoSMSAdapter(getActivity());
						objAdapter.open();
						// Deletes by the entry's database id and then removes the same position
						// from the list. This keeps list and table in step without a reload.
						objAdapter.deleteTemplateEntry(lstQuickText.get(position).id);
						objAdapter.close();
						lstQuickText.remove(position);
						ListView quickList = (ListView) getActivity().findViewById(R.id.quicktext_list);
					    quickList.setAdapter(new QuickTextAdapter(getActivity()));
					}
				});
				holder.mSendNow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String shareText = lstQuickText.get(position).quickText;
						// Hands the text to the screen that opened TemplateScreen and closes it.
						TemplateScreen.setTemplate(getActivity().getIntent(), shareText);
						getActivity().finish();
					}
				});
				holder.mEdit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the same layout as the add dialog, filled with the current text and
						// given no title.
						builder = null;
						builder = new SimpleDialog.Builder(R.style.SimpleDialog){
							@Override
							protected void onBuildDone(Dialog pd) {
								pd.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
								((EditText) pd.findViewById(R.id.editquicktext)).setText(lstQuickText.get(position).quickText);
								((Button) pd.findViewById(R.id.btn_save)).setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										long intReturn;
										AutoSMSAdapter objAdapter = new AutoSMSAdapter(getActivity());
										if (((EditText) pd.findViewById(R.id.editquicktext)).getText().toString().trim().length() <= 0) {
											((EditText) pd.findViewById(R.id.editquicktext)).requestFocus();
											Toast.makeText(getActivity(), "Please enter text",
											Toast.LENGTH_LONG).show();
										} else {
											objAdapter.open();
											intReturn = objAdapter.updateTemplateEntry(((EditText) pd.findViewById(R.id.editquicktext)).
													getText().toString(), lstQuickText.get(position).id);
											objAdapter.close();
											// On success the entry's text is changed in place, so
											// no reload is needed and the id stays the same.
											if (intReturn > 0) {
												lstQuickText.get(position).quickText=((EditText) pd.findViewById(R.id.editquicktext)).getText().
														toString();
												ListView quickList = (ListView) getActivity().findViewById(R.id.quicktext_list);
											    quickList.setAdapter(new QuickTextAdapter(getActivity()));
											}
											pd.dismiss();
										}
									}
								});
							}
						};
						builder.contentView(R.layout.addquicktext);
						DialogFragment fragment = DialogFragment.newInstance(builder);
				        fragment.show(getFragmentManager(), null);
					}
				});
				view.setTag(holder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

	}
}
