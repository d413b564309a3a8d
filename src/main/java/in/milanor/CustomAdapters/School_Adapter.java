/*
 * Lists a driver's school groups, with one extra row after them for creating a group; when the
 * list is empty, that row is the only one. Each position has its own view type, and a row's
 * contents are set once, when it is inflated, so a recycled view comes back only to the position
 * it was filled for. deleteDriverGroup posts a delete request in the background. On success it
 * removes the group from the local DriverDBHelper store and from the list, then refreshes the
 * rows. showMessageOKCancel builds the confirmation dialog for such a delete.
 */
package in.milanor.CustomAdapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.milanor.APIHandler;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.GetterSetter.GetSetSchool;
import in.milanor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class School_Adapter extends BaseAdapter {
    Context context;
    ArrayList<GetSetSchool> MyList;
    /**
     * The driver id passed to DriverDBHelper when a deleted group is removed from local storage.
     */
    String driver_id;

    public School_Adapter(Context context, ArrayList<GetSetSchool> items, String driver_id) {
        this.context = context;
        this.MyList = items;
        this.driver_id = driver_id;

    }


    // One extra row for the "create group" entry
    @Override
    public int getCount() {
        return MyList.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // One type per row, including the create row: 3 schools give 4 rows and types 0 to 3, and
        // an empty list still gives 1, the minimum a list view accepts.
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View Convertview, ViewGroup viewGroup) {
        Holder holder = null;
        // Contents are filled only here, and a recycled view is reused unchanged; this holds
        // because its type ties it to this same position.
        if (Convertview == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Convertview = inflater.inflate(R.layout.school_namelist, null);
            holder = new Holder();

            holder.grouprelative = Convertview.findViewById(R.id.grouprelative);
            holder.creategrouprelative = Convertview.findViewById(R.id.creategrouprelative);
            holder.schoolName = Convertview.findViewById(R.id.schoolname_listitem);
            holder.childCount = Convertview.findViewById(R.id.noofchild);
            holder.createGroup = Convertview.findViewById(R.id.creategroup);

            // With no schools the count is 1, so this branch builds the single create-group row.
            if (MyList.isEmpty()) {
                holder.createGroup.setVisibility(View.VISIBLE);
                holder.grouprelative.setVisibility(View.GONE);
                holder.childCount.setVisibility(View.GONE);
                holder.schoolName.setVisibility(View.GONE);
            } else {
                // Positions below the size are schools and the one equal to it is the create row;
                // with 2 schools, position 2 is the create row.
                if (position < MyList.size()) {
                    GetSetSchool schools = MyList.get(position);
                    holder.schoolName.setText(schools.getSchoolName());

                    // append adds the count after any text the layout gives this view, which works
                    // because the view is filled only once.
                    holder.childCount.append(schools.getCount());
                    holder.creategrouprelative.setVisibility(View.GONE);
                    holder.createGroup.setVisibility(View.GONE);

                    // The count must be integer text, or parseInt throws and the row is not built.
                    int integernoofchilds = Integer.parseInt(schools.getCount());
                } else {
                    holder.createGroup.setVisibility(View.VISIBLE);
                    holder.grouprelative.setVisibility(View.GONE);
                    holder.childCount.setVisibility(View.GONE);
                    holder.schoolName.setVisibility(View.GONE);
                }
            }

            Convertview.setTag(holder);
        } else {
            holder = (Holder) Convertview.getTag();
        }

        return Convertview;
    }

    /**
     * Sends user_id as driver_id and group_name as school_name to the deletegroup action through
     * APIHandler. Because the group is removed by index, position must still point to this group
     * in MyList when the result arrives.
     */
    private void deleteDriverGroup(String user_id, final String group_name, final int position) {
        class DeleteDriverGroupAsyncTask extends AsyncTask<String, Void, String> {
            ProgressDialog loading;

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is indeterminate and cancelable, with no message.
                loading = ProgressDialog.show(School_Adapter.this.context, "Please Wait", null, true, true);
            }

            @Override
            protected String doInBackground(String... params) {
                String user_id = params[0];
                HashMap<String, String> postData = new HashMap<String, String>();
                postData.put("driver_id", params[0]);
                postData.put("school_name", params[1]);
                String response = apiHandler.sendPostRequest("api.php?action=deletegroup", postData);
                JSONObject jsonRootObject = null;
                try {
                    jsonRootObject = new JSONObject(response);
                    // A missing status reads as false, so a missing status, a false status and
                    // unparsable text all yield "error".
                    boolean status = jsonRootObject.optBoolean("status");
                    if(status){
                        return "done";
                    }else if(!status){
                        int code = jsonRootObject.optInt("code");
                        return "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "error";
                }
                return "error";
            }

            @Override
            protected void onPostExecute(String result) {
                // Both outcomes dismiss the dialog; only "done" changes the local data and the
                // list.
                switch (result) {
                    case "done":
                        loading.dismiss();
                        DriverDBHelper.getInstance(context).deleteSchoolGroup(driver_id, group_name);
                        MyList.remove(position);
                        notifyDataSetChanged();
                        break;
                    case "error":
                        loading.dismiss();
                        Toast.makeText(context, "Some error occur.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
        DeleteDriverGroupAsyncTask deleteTask = new DeleteDriverGroupAsyncTask();
        deleteTask.execute(user_id, group_name);
    }

    public static class Holder {
        RelativeLayout grouprelative, creategrouprelative;
        TextView schoolName;
        TextView childCount;
        TextView createGroup;
        ImageView removegroup;
    }

    /**
     * OK runs the given listener; Cancel has none and just closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {

        new AlertDialog.Builder(context)
                .setTitle("Delete Group")
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
