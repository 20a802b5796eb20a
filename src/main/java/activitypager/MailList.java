/*
 * Builds a contact picker. getPhoneContacts reads every phone row that has a non-empty number into
 * list, one map per row, and the adapter displays that same list. Tapping a row toggles it:
 * listnum records the selected row ids as strings, and each map's "CheckBox" entry holds either
 * the row index or "-1". Text typed in the search field scrolls to the first row whose values
 * contain it. The complete button returns the selected maps, as the string form of a list, in
 * extra "list" with result code 18.
 */
package activitypager;

import adapter.MailListionAdapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailList extends Activity implements View.OnClickListener{
	
	ImageView send_return;
	
	EditText maillist_edit;
	
	Button complete;
	
    /**
     * One map per phone row with keys phoneName, phoneNumber, phoneID and CheckBox; the adapter
     * holds this same list object.
     */
    List<Map<String, String>> list;
    
    /**
     * Selected row ids as decimal strings in tap order; complete() returns maps in this order.
     */
    List<String> listnum;
    
	MailListionAdapter adapter;
	
    ListView listView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maillist);
		init();
		// Runs after init because it appends to list, which init creates and passes to the
		// adapter.
		getPhoneContacts();
	}

	private void init() {
		list=new ArrayList<>();
		listnum=new ArrayList<>();
		send_return=(ImageView) findViewById(R.id.send_return);
		maillist_edit=(EditText) findViewById(R.id.maillist_edit);
		listView=(ListView) findViewById(R.id.listview);
		complete=(Button) findViewById(R.id.complete);
		
		send_return.setOnClickListener(this);
		complete.setOnClickListener(this);
		adapter=new MailListionAdapter(this, list);
		listView.setAdapter(adapter);
		
		ListViewOnClick();
		
		maillist();
	}
	
	private void maillist() {
		maillist_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i("xml", "arg11:"+start+"arg2:"+before+"arg3:"+count);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.i("xml", "arg12:"+start+"arg2:"+count+"arg3:"+after);
			}
			
			@Override
			public void afterTextChanged(Editable s) {		
				String inputString=s.toString();
				// scroll to the first contact whose values contain the typed text
				for (int i = 0; i < list.size(); i++) {
					// The text searched is the map's values joined like "[Ann, 5550100, 12, -1]",
					// so a match can hit the ID or the CheckBox marker as well as the name or
					// number; empty input always matches row 0.
					String values=list.get(i).values().toString();
					if(values.contains(inputString)){
						listView.setSelected(true);
						listView.setSelection(i);
						break;
					}
				}
			}
		});
	}

	private void ListViewOnClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row id is used directly as the index into list and as the key stored in
				// listnum.
				if(listnum.size()!=0){
					// Toggle: an id already in listnum is removed and its marker reset to "-1";
					// otherwise it is added and the marker set to the index, e.g. tapping id 3
					// stores "3".
					if(listnum.contains(String.valueOf((int)id))){
						for (int i = 0; i < listnum.size(); i++) {
							if(listnum.get(i).equals(String.valueOf((int)id))){
								listnum.remove(i);
							}
						}
						list.get((int) id).put("CheckBox", "-1");
					}else{
						listnum.add(String.valueOf((int)id));
						list.get((int) id).put("CheckBox", String.valueOf(((int)id)));							
					}
					
				}else{
					// First selection takes the same path as adding to a non-empty selection.
					list.get((int) id).put("CheckBox", String.valueOf(((int)id)));
					listnum.add(String.valueOf((int)id));
				}
				Log.i("xml","点击了："+id);
				// Redraws the rows so the changed CheckBox markers appear.
				adapter.notifyDataSetChanged();
			}				
		});
	}




	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_return:
			finish();
			break;
		case R.id.complete:
			complete();
			break;
		default:
			break;
		}
	}
	
	
	private void complete() {		
		List<Map<String, String>> listmap=new ArrayList<>();
		if(listnum.size()!=0){
			for (int i = 0; i <listnum.size(); i++) {
				// Turns the stored string back into an index to fetch the selected map.
				Map<String, String> map=list.get(Integer.parseInt(listnum.get(i)));
				listmap.add(map);
			}	
		}			
		Intent intent=new Intent();
		// Sends the list's toString text, e.g. "[{phoneName=Ann, ...}]", so the receiver must
		// parse text; with nothing selected it is "[]".
		intent.putExtra("list", ""+listmap);
		// The caller must match result code 18, not RESULT_OK.
		setResult(18, intent);
		finish();
	}
	
	
    public void  getPhoneContacts(){
        ContentResolver resolver = getContentResolver(); 
        String[] pHoneConstants = new String[]{  
                Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID,  
        };  
        // Null selection and sort arguments return all phone rows in the provider's default order.
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
        		pHoneConstants,  
                null, null, null);  
        if (phoneCursor != null) {  
            // The phone table has one row per number, so a contact with two numbers produces two
            // entries in the list.
            while (phoneCursor.moveToNext()) {  
                String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));  
                // Rows without a number are skipped, so list indices count only the rows that were
                // kept.
                if(!TextUtils.isEmpty(phoneNumber)){
                String phoneName = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DISPLAY_NAME)); 
                
                Long contactid = phoneCursor.getLong(phoneCursor.getColumnIndex(Phone.CONTACT_ID)); 
                
                Map<String, String> map=new HashMap<>();
                map.put("phoneName", phoneName);
                map.put("phoneNumber", phoneNumber);
                map.put("phoneID", String.valueOf(contactid));
                // "-1" marks a row as unselected, matching the reset done in the click handler.
                map.put("CheckBox", "-1");
                list.add(map); 
               
                }  
            }
            phoneCursor.close();  
        } 
    }


}
