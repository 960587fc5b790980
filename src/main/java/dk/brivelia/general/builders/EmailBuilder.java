package dk.brivelia.general.builders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Spanned;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one ACTION_SEND intent. Every setter writes into that same intent, so a later call for the
 * same extra replaces the earlier value.
 */
public class EmailBuilder {

    private final static String TAG = "EmailBuilder";
    private Context context;
    private Intent intent;

    public Intent getIntent() {
        return this.intent;
    }

    /**
     *
     * @param context Context
     */
    public EmailBuilder(Context context) {

        // Store context pointer
        this.context = context;

        // Create an intent
        this.intent = new Intent(Intent.ACTION_SEND);
        // The type stays plain text even after attachments are added.
        this.intent.setType("text/plain");

    }

    /**
     * Set a single recipient for email.
     * @param recipient Recipient
     * @return EmailBuilder
     */
    public EmailBuilder setRecipient(String recipient) {
        // EXTRA_EMAIL expects a String array, even for a single address.
        this.intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
        return this;
    }

    /**
     * Set several recipients for email.
     * @param recipients Array of recipients.
     * @return EmailBuilder
     */
    public EmailBuilder setRecipients(String[] recipients) {
        this.intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        return this;
    }

    /**
     * Set subject line.
     * @param subject Subject line
     * @return EmailBuilder
     */
    public EmailBuilder setSubject(String subject) {
        this.intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return this;
    }

    /**
     * Set message body.
     * @param message Body message
     * @return EmailBuilder
     */
    public EmailBuilder setMessage(String message) {
        this.intent.putExtra(Intent.EXTRA_TEXT, message);
        return this;
    }

    /**
     * Stores the Spanned as EXTRA_TEXT and replaces any text set by setMessage.
     */
    public EmailBuilder setRichMessage(Spanned htmlMessageBody) {
        this.intent.putExtra(Intent.EXTRA_TEXT, htmlMessageBody);
        return this;
    }

    /**
     * The list overload of setAttachment stores an ArrayList in EXTRA_STREAM, which is the form
     * ACTION_SEND_MULTIPLE expects. Set that action here when attaching several files.
     */
    public EmailBuilder setAction(String action) {
        this.intent.setAction(action);
        return this;
    }

    /**
     * Set local file as an attachment.
     * @param context Context
     * @param file Local file
     * @return EmailBuilder
     */
    public EmailBuilder setAttachment(Context context, File file) {

        // Check if file exists
        if (file.exists() && file.canRead()) {

            // Get the uri
            Uri attachment = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file) : FileProvider.getUriForFile(context, "dk.brivelia.fileprovider", file);

            // Add the file
            this.intent.putExtra(Intent.EXTRA_STREAM, attachment);

        }

        // Return pointer
        return this;

    }

    /**
     * Set local file as an attachment.
     * @param attachmentUri Uri pointer to file
     * @return EmailBuilder
     */
    public EmailBuilder setAttachment(Uri attachmentUri) {

        // Make sure we use content uri if SDK version is higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The incoming Uri is taken to be a file Uri. From Android N on, a file Uri passed to
            // another app raises FileUriExposedException, so its path is wrapped as a content Uri
            // instead.
            File contentsFile = new File(attachmentUri.getPath());
            // The authority must match a FileProvider configured for the app, or getUriForFile
            // throws IllegalArgumentException.
            attachmentUri = FileProvider.getUriForFile(context, "dk.brivelia.fileprovider", contentsFile);
        }

        // Add the file
        this.intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        // The receiving app needs a Uri permission grant to open the content Uri.
        this.intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Return pointer
        return this;

    }

    /**
     * Set local file as an attachment.
     * @param attachments List of local files
     * @return EmailBuilder
     */
    public EmailBuilder setAttachment(List<File> attachments) {

        // Create new Uri list
        ArrayList<Uri> uriArrayList = new ArrayList<>();

        // Loop through all files, and add them to Uri list
        for (File attachment : attachments) {
            // Check if attachment exists
            if (attachment.exists() && attachment.canRead()) {

                // Get the URI
                Uri fileUri = Uri.fromFile(attachment);

                // Files that are missing or unreadable are skipped without notice. From N on, each
                // file Uri is swapped for a content Uri. If no file remains, EXTRA_STREAM is left
                // untouched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(context, "dk.brivelia.fileprovider", attachment);
                }

                // Add it to list
                uriArrayList.add(fileUri);

            }
        }

        // Check if we have any entries
        if (uriArrayList.size() > 0) {
            // Add them to intent
            this.intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
        }

        // Return pointer
        return this;

    }

    /**
     * Send
     */
    public void send() {
        // startActivity throws ActivityNotFoundException when no app handles the intent. Here that
        // is only logged and the method returns normally, so the caller gets no failure signal.
        try {
            // Send the mail
            this.context.startActivity(this.intent);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to send");
            ex.printStackTrace();
        }
    }
}
