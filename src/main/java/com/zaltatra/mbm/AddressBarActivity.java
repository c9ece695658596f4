/*
 * Lets the user edit a URL and hands it back to the activity that started this one. The incoming
 * "URL" extra fills the field and the history search, and each text change filters the history
 * view again. The Go action, the Enter key or returnUrl finish with RESULT_OK and the chosen text
 * under the same "URL" extra. Back and Menu finish with RESULT_CANCELED and put no URL in the
 * result.
 */
package com.zaltatra.mbm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatra.mbmbeta.R;

public class AddressBarActivity extends Activity{
    private EditText addressBar;
    private MbmHistoryView historyView;

    /**
     * Reuses the launching intent as the result data, so any other extras it carried go back to
     * the caller along with the overwritten "URL".
     */
    private void returnFieldText() {
        Intent i = getIntent();
        i.putExtra("URL", addressBar.getText().toString());
        setResult(RESULT_OK, i); 
        finish();
    }    
    
    public void returnUrl(String url) {
        Intent i = getIntent();
        i.putExtra("URL", url);
        setResult(RESULT_OK, i); 
        finish();
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_bar);  
        
        historyView = findViewById(R.id.history_view);
        // The history view receives this activity; returnUrl is the public way to finish it with a
        // chosen address.
        historyView.setParent(this);
        
        findViewById(R.id.root).setBackgroundColor(AppPrefs.getBackgroundColor());
        
        addressBar = findViewById(R.id.address_bar);
        addressBar.setTextSize(Dimens.textSize);        
        
        addressBar.addTextChangedListener(new TextWatcher() {
            
			@Override
			public void afterTextChanged(Editable s) {
				historyView.setSearch(s.toString());					
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
			}			
		});
     
        // The text watcher is already attached, so setText fires afterTextChanged and sets the
        // history search once before the explicit call below repeats it.
        String url = getIntent().getStringExtra("URL");
        addressBar.setText(url);
        historyView.setSearch(url);
        
        addressBar.requestFocus();
        // Opens the soft keyboard when the activity appears, so the focused field is ready for
        // typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {                  
                    returnFieldText();
                }                 
                // Returning false, even after finishing, leaves the event unconsumed for any
                // default editor handling.
                return false;
            }
        });        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu is treated like Back: both cancel without putting a URL in the result.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) { 
            setResult(RESULT_CANCELED);
            finish();                        
            return true;   
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            returnFieldText();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }    
}
