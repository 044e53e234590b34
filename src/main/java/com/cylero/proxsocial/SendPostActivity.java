/*
 * Lets the user pick post recipients from the users who follow the current user. It fetches users
 * whose "following_string" contains the current user's id, sorts them by name and shows them with
 * checkboxes in a sectioned contacts list. userList and userChkList are parallel lists, where
 * index i of userChkList holds 1 if userList[i] is checked and 0 if not, and the adapter reads and
 * writes them in place. The send button copies the checked users into DataManager.userList and
 * finishes with RESULT_OK. It finishes with RESULT_CANCELED instead when nothing is checked or no
 * list was built.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.midenix.widget.contactslistview.ContactsListAdapter;
import com.midenix.widget.contactslistview.ContactsListView;

import java.util.ArrayList;
import java.util.List;

// Sending post user listview 

public class SendPostActivity extends Activity {
	
	ContactsListView mListView;
	ContactsListAdapter sectionAdapter;
	StandardArrayAdapter arrayAdapter;

	CheckBox chkAll;
	Button  btnSendPost;
	
	ArrayList<ParseUser> userList;
	/**
	 * Holds 1 for checked and 0 for unchecked, always the same length as userList.
	 */
	ArrayList<Integer> userChkList;
	
	ProgressHUD mProgressHUD;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlist);
		
	      chkAll = (CheckBox) findViewById(R.id.chkAllUser);
	      btnSendPost = (Button) findViewById(R.id.btnSendPost);
	      
	      mListView = (ContactsListView) findViewById(R.id.section_list_view);

	      mListView.setFastScrollEnabled(true);
	      mListView.setSpinnedShadowEnabled(true);
	      
	      btnSendPost.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The shared list is replaced on every press, so the caller sees only this press's
				// picks.
				DataManager.userList = new ArrayList<ParseUser>();
				
				//Go back
				if (arrayAdapter == null)
				{
					setResult(Activity.RESULT_CANCELED);
					finish();					
				}
				else
				{
				
					//Finish
					for (int i = 0; i < arrayAdapter.getCount(); i++)
					{
						if (arrayAdapter.getItemChecked(i) == true)
						{
							  DataManager.userList.add(userList.get(i));
						}									
					}
					if (DataManager.userList.size() == 0)
					{
						setResult(Activity.RESULT_CANCELED);
					}
					else
					{
						setResult(Activity.RESULT_OK);
					}
					finish();
				}
			}
		});
	      
	      // Select-all rewrites every flag and attaches a fresh adapter, so rows already on screen
	      // redraw with the new state instead of keeping their old checkboxes.
	      chkAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
					userChkList.clear();
					if (isChecked)
					{
						for (int ii = 0; ii < userList.size(); ii++)
						{
							  userChkList.add(1);
						}
					}
					else
					{
						for (int ii = 0; ii < userList.size(); ii++)
						{
							  userChkList.add(0);
						}
					}
					
					arrayAdapter = new StandardArrayAdapter(userList, userChkList);
				    sectionAdapter = new ContactsListAdapter(getLayoutInflater(), arrayAdapter);
				    mListView.setAdapter(sectionAdapter);
				}
	      });

	      // Both lists must exist before getFollowerUser, because its callback fills them.
	      userList = new ArrayList<ParseUser>();
	      userChkList = new ArrayList<Integer>();
	      getFollowerUser();
	}

	public void getFollowerUser()
	{
		if (DataManager.currentuser != null)
		{
	        ParseQuery<ParseUser> query = ParseUser.getQuery();
	        // whereContains matches the id as a substring of "following_string".
	        query.whereContains("following_string", DataManager.currentuser.getObjectId());
	        
			mProgressHUD = ProgressHUD.show(SendPostActivity.this, "Searching...", true, false, null);
			
			query.findInBackground(new FindCallback<ParseUser>() 
			{
			    
				@Override
				public void done(List<ParseUser> users, ParseException e) 
			    {
					// The HUD is dismissed before the error check, so it closes on both success
					// and failure.
					mProgressHUD.dismiss();
					if (e == null)
					{
						userList.clear();
						userChkList.clear();
						
						ArrayList<String> listItems=new ArrayList<String>();
	
						userList.addAll(users);
						
						// Sorting List
					   for (int ii = 0; ii < userList.size(); ii++)
					   {
						  
						  // A selection-style sort. For each ii, it swaps in any later user whose
						  // lowercase name sorts before the current holder and updates aName to
						  // match, so ii ends up holding the smallest remaining name. For example,
						  // [c, a, b] becomes [a, c, b] at ii=0, then [a, b, c] at ii=1.
						  String aName = userList.get(ii).get("name").toString().toLowerCase();
						  
						  for (int jj = ii+1; jj < userList.size(); jj++)
						  {
							  ParseUser b = userList.get(jj);
							  String bName = b.get("name").toString().toLowerCase();
							  if (aName.compareTo(bName) > 0)
							  {
								  ParseUser temp = userList.set(ii, b);
								  userList.set(jj,temp);
								  
								  aName = bName;
							  }
						  }
						  // Adds one unchecked flag per user, which keeps both lists the same
						  // length.
						  userChkList.add(Integer.parseInt("0"));
					  }					
					  
					  CreateUserList();
					}
					else
					{
						needShowAlert(e.getLocalizedMessage());
					}
					
				}
	
				
			});
		}
		
	}
	
	public void CreateUserList()
	{
      
      // With no followers, no adapter is created and the list stays empty.
      if (userList.size() != 0)
      {
    	  mListView.setFastScrollEnabled(true);
          mListView.setSpinnedShadowEnabled(true);
          
		  arrayAdapter = new StandardArrayAdapter(userList, userChkList);
		  sectionAdapter = new ContactsListAdapter(getLayoutInflater(), arrayAdapter);
		  mListView.setAdapter(sectionAdapter);
      }
	}
	
	public void onClickBack(View v)
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
// ===========================================================
    // Inner classes
    // ===========================================================

    public class StandardArrayAdapter extends BaseAdapter implements Filterable {
        /**
         * These are the activity's own list references, so check changes made here write straight
         * into userChkList.
         */
        private final ArrayList<ParseUser> items;
        private final ArrayList<Integer> chk_items;

        public StandardArrayAdapter(ArrayList<ParseUser> args, ArrayList<Integer> chk) {
            items = args;
            chk_items = chk;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused and only its text and checkbox state are rewritten.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.contract_row, null);
            }

            String name = items.get(position).getString("name");
            TextView textUser = (TextView) view.findViewById(R.id.row_username);
            if (textUser != null) {
            	textUser.setText(name);
            }
            
           CheckBox chkUser = (CheckBox) view.findViewById(R.id.row_chkItem);
           // drop the listener of a recycled row so setChecked does not update its old position
           chkUser.setOnCheckedChangeListener(null);
           // Only 1 and 0 are ever stored, so one of these two branches always sets the checkbox.
           if (chk_items.get(position) == 1)
           {
        	   chkUser.setChecked(true);
           }
           else if (chk_items.get(position) == 0)
           {
        	   chkUser.setChecked(false);
           }

           // The listener captures this call's final position, so toggling updates the flag of the
           // row now shown.
           chkUser.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if (isChecked == true)
					{
						chk_items.set(position, 1);
					}
					else
					{
						chk_items.set(position, 0);
					}						
				}
			});

            return view;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            // A new MyFilter is returned on each call. It ignores the query text, as shown below.
            Filter listfilter = new MyFilter();
            return listfilter;
        }

        @Override
        public Object getItem(int position) {
            // Returns the user's name, not the ParseUser object.
            return items.get(position).get("name");
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

		public boolean getItemChecked(int position) 
		{
			// Reads the parallel flag list, which the send button uses to collect the chosen
			// users.
			return (chk_items.get(position) == 1);
		}
    }
    
    // ===========================================================
    // Inner classes
    // ===========================================================

    public class MyFilter extends Filter   {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint is ignored, and the result is always the full userList.
            FilterResults result = new FilterResults();
            synchronized (this) {
            	result.count = userList.size();
                result.values = userList;
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
  
          ArrayList<ParseUser> values = (ArrayList<ParseUser>) results.values;

          // The adapter is rebuilt from the full lists, so the display returns to every follower
          // with the current check flags.
          arrayAdapter = new StandardArrayAdapter(userList, userChkList);
 
          sectionAdapter = new ContactsListAdapter(getLayoutInflater(), arrayAdapter);
          
          mListView.setAdapter(sectionAdapter);
      }
    }
    
    /**
     * A null message shows no dialog. Otherwise the dialog has a single OK button and closes when
     * touched outside.
     */
    public void needShowAlert(String message) 
    {
		if (message != null)
		{
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
	        alert.setTitle("Pro X");
	        alert.setMessage(message);
	        alert.setPositiveButton("Ok", null);
	        AlertDialog dlg = alert.show();
	        dlg.setCanceledOnTouchOutside(true);
		}
		
    }
}
