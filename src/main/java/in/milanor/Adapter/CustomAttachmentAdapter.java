/*
 * Binds each JSON attachment object in a JSONArray to a list row that shows its name and a type
 * icon, and opens a viewer screen when the icon is tapped. The type comes from the attachment's
 * name, not from its JSON "type" field, and it picks both the icon and the activity: image
 * extensions open AttachmentActivity, pdf opens PdfViewActivity and txt opens TextActivity. The
 * click handler rereads the row's JSON at tap time and stores its id, url and type in adapter
 * fields that all rows share.
 */
package in.milanor.Adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.milanor.Activity.AttachmentActivity;
import in.milanor.Activity.PdfViewActivity;
import in.milanor.Activity.TextActivity;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAttachmentAdapter extends BaseAdapter{
    /**
     * Backing data: the row count and every row lookup index into this array by position.
     */
    JSONArray mAttachments;
    Context mContext;
    LayoutInflater mInflater;
    /**
     * Only the click handlers set number, url and type, so these fields hold the values of the
     * most recently tapped row.
     */
    int number;
    String url;
    int viewtResourceID;
    String type;

    public CustomAttachmentAdapter (Context context, int resource, JSONArray attachments) {
        mAttachments = attachments;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        viewtResourceID = resource;
    }

    @Override
    public int getCount() {
        return mAttachments.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the JSON object; callers that need the data must read
        // mAttachments.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        JSONObject jsonObject = null;
        // If parsing fails at this index, the stack trace is printed and jsonObject stays null.
        try {
            jsonObject = mAttachments.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new row is inflated only when there is no view to recycle; recycled rows carry their
        // ViewHolder in the tag.
        if (view == null) {
            view = mInflater.inflate(viewtResourceID, null);
            holder = new ViewHolder(view);

            if (position == 0) {
                view.setTag(holder);
            } else {
                view.setTag(holder);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // optString gives an empty string when "name" is absent; this name is both the row label
        // and the input for the type lookup.
        String title_url = jsonObject.optString("name");

        StoreAndFetchImageFromFile.getInstance(mContext);
        final String attachment_type = StoreAndFetchImageFromFile.getAttachmentType(title_url);

        Log.d ("atytchmane_TYpe ", attachment_type);

        holder.attachmentName.setText(title_url);
        // Only the five image extensions, pdf and txt set an icon; any other type leaves the icon
        // as it was inflated or recycled.
        if (attachment_type.equals("jpg") || attachment_type.equals("jpeg")
                || attachment_type.equals("png") || attachment_type.equals("gif") || attachment_type.equals("svg")) {
            holder.attachmentImage.setImageResource(R.drawable.pdf_icon);
        } else if (attachment_type.equals("pdf")) {
            holder.attachmentImage.setImageResource(R.drawable.pdfile);
        } else if (attachment_type.equals("txt")) {
            holder.attachmentImage.setImageResource(R.drawable.notes);
        }

        // The listener captures position and attachment_type, so each row opens the viewer for its
        // own entry.
        holder.attachmentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent attachement = new Intent(mContext, AttachmentActivity.class);

                try {
                    // On a JSONException, the fields not yet reached keep values from an earlier
                    // tap.
                    JSONObject jsonObject1 = mAttachments.getJSONObject(position);
                    number =Integer.parseInt(jsonObject1.getString("attachment_id"));
                    url = jsonObject1.getString("download_url");
                    type =jsonObject1.getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(String.valueOf(number), "adapter_number");
                Log.d(String.valueOf(url), "adapter_url");
                Log.d(String.valueOf(type), "adapter_type");
                Log.d(MimeTypeMap.getFileExtensionFromUrl(url), "type_attach");

                if (attachment_type.equals("jpg") || attachment_type.equals("png") || attachment_type.equals("jpeg")
                        || attachment_type.equals("gif") || attachment_type.equals("svg")) {
                    // The split cuts the url at each run of dots or double slashes that a word
                    // character follows, and title[2] is the third piece; here it is only logged.
                    String[] title = url.split("(\\.|//)+(?=\\w)");
                    Log.d(title[2], "url_title");
                    attachement.putExtra("url_title", title_url);
                    attachement.putExtra("type", attachment_type);
                    attachement.putExtra("url", url);
                    mContext.startActivity(attachement);

                } else if (attachment_type.equals("pdf")) {
                    Intent pdfviewActvity = new Intent(mContext, PdfViewActivity.class);
                    String[] title1 = url.split("(\\.|//)+(?=\\w)");
                    Log.d(title1[2], "url_title");
                    Log.d(MimeTypeMap.getFileExtensionFromUrl(url), "type_attach");
                    pdfviewActvity.putExtra("url_title", title_url);
                    // url_type is the extension MimeTypeMap reads from the url itself, which can
                    // differ from the name-based attachment_type.
                    pdfviewActvity.putExtra("url_type", MimeTypeMap.getFileExtensionFromUrl(url));
                    pdfviewActvity.putExtra("type", attachment_type);
                    pdfviewActvity.putExtra("url", url);
                    mContext.startActivity(pdfviewActvity);
                } else if (attachment_type.equals("txt")) {
                    // Text attachments get the same url_title, type and url extras as images,
                    // without url_type.
                    Intent textFileViewActvity = new Intent(mContext, TextActivity.class);
                    String[] title1 = url.split("(\\.|//)+(?=\\w)");
                    textFileViewActvity.putExtra("url_title", title_url);
                    textFileViewActvity.putExtra("type", attachment_type);
                    textFileViewActvity.putExtra("url", url);
                    mContext.startActivity(textFileViewActvity);

                }
            }
        });
        return view;
    }

    /**
     * Holds the icon and name views, found once per inflated row, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {

        ImageView attachmentImage;
        TextView attachmentName;

        public ViewHolder(View cellview) {
            attachmentImage = cellview.findViewById(R.id.attachment_pin);
            attachmentName = cellview.findViewById(R.id.attachment_name);
        }
    }
}
