// Stand-in for the Zopim chat SDK (com.zopim.android.sdk.prechat.ZopimChatActivity, not served): a
// plain screen that opens on the pre-chat form filled with the visitor's details (name, email,
// phone) and the department of the session. No chat connection is made.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

/**
 * Builds the pre-chat form in code from the session config and the visitor info, and marks
 * required fields only with an asterisk; the screen has no send action, so nothing is checked or
 * submitted, unlike the SDK's chat screen, which starts a chat from the filled form.
 */
public class ZopimChatActivity extends Activity {

    static final String EXTRA_SESSION_CONFIG = "ZopimChatActivity.sessionConfig";

    public static void startActivity(Context context, ZopimChat.SessionConfig config) {
        Intent intent = new Intent(context, ZopimChatActivity.class);
        intent.putExtra(EXTRA_SESSION_CONFIG, config);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ZopimChat.SessionConfig config = (ZopimChat.SessionConfig) getIntent().getSerializableExtra(EXTRA_SESSION_CONFIG);
        if (config == null) {
            config = new ZopimChat.SessionConfig();
        }
        PreChatForm form = config.getPreChatForm() != null ? config.getPreChatForm() : new PreChatForm.Builder().build();
        VisitorInfo visitor = ZopimChat.getVisitorInfo();

        LinearLayout formLayout = new LinearLayout(this);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        formLayout.setPadding(padding, padding, padding, padding);

        addField(formLayout, "Name", form.getName(), visitor.getName(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        addField(formLayout, "Email", form.getEmail(), visitor.getEmail(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addField(formLayout, "Phone", form.getPhoneNumber(), visitor.getPhoneNumber(), InputType.TYPE_CLASS_PHONE);
        addField(formLayout, "Department", form.getDepartment(), config.getDepartment(), InputType.TYPE_CLASS_TEXT);
        addField(formLayout, "Message", form.getMessage(), "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(formLayout);
        setContentView(scrollView);
    }

    /** One labelled field of the pre-chat form, filled with the value known for the visitor. */
    private void addField(LinearLayout parent, String label, PreChatForm.Field field, String value, int inputType) {
        TextView labelView = new TextView(this);
        labelView.setText(field == PreChatForm.Field.REQUIRED ? label + " *" : label);
        parent.addView(labelView);

        EditText input = new EditText(this);
        input.setInputType(inputType);
        input.setText(value != null ? value : "");
        parent.addView(input);
    }
}
