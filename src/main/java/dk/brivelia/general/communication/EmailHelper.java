/*
 * Gathers recipients, CC addresses, a subject and attachment URIs, then puts them all into one
 * ACTION_SEND_MULTIPLE intent shown through a chooser. Callers fill it through the constructors,
 * add and attach methods, then call email(context) last. The lists only grow, so a second email
 * call resends everything added so far.
 */
package dk.brivelia.general.communication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class EmailHelper {

    private ArrayList<String> to;
    private ArrayList<String> cc;
    private String subject;
    private ArrayList<Uri> files;

    public EmailHelper() {
        to = new ArrayList<String>();
        cc = new ArrayList<String>();
        files = new ArrayList<Uri>();
    }

    public EmailHelper(String recipient) {
        this();
        addRecipient(recipient);
    }

    public EmailHelper(List<String> recipients) {
        this();
        addRecipients(recipients);
    }

    /**
     * The CC and stream extras are set only when their lists are non-empty. The subject is always
     * set, even when setSubject was never called and it is null.
     */
    public void email(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[]{}));
        if (cc.size() > 0) {
            emailIntent.putExtra(Intent.EXTRA_CC, cc.toArray(new String[]{}));
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (files.size() > 0) {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }
        // The chooser lets the user pick the sending app. The given context must be able to start
        // an activity.
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void attach(Uri file) {
        files.add(file);
    }

    public void attach(List<Uri> files) {
        this.files.addAll(files);
    }

    public void addRecipient(String recipient) {
        to.add(recipient);
    }

    public void addRecipients(List<String> recipients) {
        to.addAll(recipients);
    }

    public void addCC(String recipient) {
        cc.add(recipient);
    }
}
