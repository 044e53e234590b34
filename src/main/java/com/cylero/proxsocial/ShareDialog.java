/*
 * Shows a plain dialog using the dialog_share layout with a fixed title, keeping the context it
 * was built with in a field.
 */
package com.cylero.proxsocial;

import android.app.Dialog;
import android.content.Context;

public class ShareDialog extends Dialog {

    // the context in which the dialog should run
    private Context pContext;
    
    public ShareDialog(Context context, String data) {
        super(context);
        pContext = context;
                
        setContentView(R.layout.dialog_share);
        
        setTitle("Installed App Dialog");

    }

}
