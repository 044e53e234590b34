/*
 * Presents a dialog with two pairs of buttons, Chat/UnChat and Mute/UnMute, where each pair shows
 * exactly one button depending on a boolean flag. The constructor inflates the layout and sets
 * initial visibility. setChat and setMute then store a new flag and swap the matching pair. The
 * dialog attaches no click handlers itself; whoever creates it finds the buttons and wires them.
 */
package com.cylero.proxsocial;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

public class GroupChatTypeDialog extends Dialog {

    private Context pContext;

    /**
     * Each pair is mutually exclusive: one of the two is VISIBLE and the other GONE.
     */
    Button btnMute, btnUnMute;
    Button btnChat, btnUnChat;
    boolean bMute, bChat;

    public GroupChatTypeDialog(Context context) {
        super(context);
        this.pContext = context;
        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.dialog_groupchat_type);
        setTitle("Option");

        btnMute = (Button) findViewById(R.id.btnMute);
        btnUnMute = (Button) findViewById(R.id.btnUnMute);
        btnChat = (Button) findViewById(R.id.btnChat);
        btnUnChat = (Button) findViewById(R.id.btnUnChat);

        // At construction both flags still hold their default false, so Chat and Mute show until
        // setChat or setMute is called.
        if (bChat) {
            btnChat.setVisibility(View.GONE);
            btnUnChat.setVisibility(View.VISIBLE);
        }
        else {
            btnChat.setVisibility(View.VISIBLE);
            btnUnChat.setVisibility(View.GONE);
        }

        if (bMute) {
            btnMute.setVisibility(View.GONE);
            btnUnMute.setVisibility(View.VISIBLE);
        }
        else {
            btnMute.setVisibility(View.VISIBLE);
            btnUnMute.setVisibility(View.GONE);
        }
    }

    /**
     * true hides Chat and shows UnChat; false does the reverse.
     */
    public void setChat(boolean bRes) {
        bChat = bRes;
        if (bChat) {
            btnChat.setVisibility(View.GONE);
            btnUnChat.setVisibility(View.VISIBLE);
        }
        else {
            btnChat.setVisibility(View.VISIBLE);
            btnUnChat.setVisibility(View.GONE);
        }
    }

    /**
     * Same swap as setChat, applied to the Mute/UnMute pair.
     */
    public void setMute(boolean bRes) {
        bMute = bRes;
        if (bMute) {
            btnMute.setVisibility(View.GONE);
            btnUnMute.setVisibility(View.VISIBLE);
        }
        else {
            btnMute.setVisibility(View.VISIBLE);
            btnUnMute.setVisibility(View.GONE);
        }
    }
}
