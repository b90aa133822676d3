/*
 * Shows the song list and lets the user play or delete songs. The adapter reads
 * ListenSongsProvider's title-and-path list on every getCount, getItem and getView call, so the
 * rows follow whatever the provider currently returns. Tapping a row switches to page 1 and sends
 * the row position to the bound player service as the song index. Each row's trash icon opens a
 * message box carrying the position. Confirming deletes the file, clears the provider's playing
 * state and makes the list re-query.
 */
package org.cydelin.cnote;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxToast;

public class ListenPage3File extends ListenPageBaseView implements ListenPageBaseInferface,
        AdapterView.OnItemClickListener
{
    private static final String TAG = ListenPage3File.class.getSimpleName();
    /**
     * Set in doPageFile. deleteListener later reattaches fAdapter to it after a file is deleted.
     */
    ListView fListView;
    BaseAdapter fAdapter;
    private ListenActivity mListenActivity;

    public ListenPage3File(final ListenActivity activity, View container)
    {
        super(activity,container);
        mListenActivity = activity;
        layout = doPageFile(container);
    }

    private ViewGroup doPageFile(View container) {
        ViewGroup vg = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.listen_page3_file_view, null);
        fAdapter = new BaseAdapter() {
            // Create a View to contain the individual items
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is. Only a new row is inflated from
                // listen_file_list_item and themed.
                View v = convertView;

                // It is first use
                if (v == null) {
                    v = MyTool.getLayoutViewRoot(activity, R.layout.listen_file_list_item, parent);
                    MyTheme.setViewGroup((ViewGroup)v);
                }
                TextView songTitle = v.findViewById(R.id.songTitle);
                // Each entry maps songTitle and songPath. The title text is set only when the
                // songTitle key is present.
                HashMap<String,String> item = ListenSongsProvider.getSongsTitleAndPathList(container.getContext()).get(position);
                if (item.containsKey("songTitle")) songTitle.setText(item.get("songTitle"));
                ImageView trash = v.findViewById(R.id.myRowTrash);
                // The row position is stored as the trash icon's tag and parsed back with toString
                // and parseInt on click.
                trash.setTag(position);
                trash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pp = Integer.parseInt(v.getTag().toString());
                        try {
                            // Any exception here, such as a position that no longer exists, is
                            // swallowed and no message box appears.
                            String txt = "刪除["+ ListenSongsProvider.getSongsTitleAndPathList(container.getContext()).get(pp).get("songTitle")+"]?";
                            // pp goes to the message box as its last argument. deleteListener
                            // expects that position in the tag of the view it receives.
                            AxToast.msgBox(activity,txt,deleteListener,null,pp);
                        }catch (Exception ignore) {}
                    }
                });
                return v;
            }

            // The list is read again at delete time, so the position indexes whatever the provider
            // returns at that moment.
            View.OnClickListener deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pp = Integer.parseInt(v.getTag().toString());
                    try {
                        HashMap<String,String> item = ListenSongsProvider.getSongsTitleAndPathList(v.getContext()).get(pp);
                        String path = item.get("songPath");
                        File file = new File(path);
                        // Only an existing regular file is deleted. A missing path or a directory
                        // gets the error toast in the else branch.
                        if (file.isFile() && file.exists()) {
                            if (file.delete()) {
                                // After a successful delete, the playing state is cleared first.
                                // The adapter is then reattached and notified so the list counts
                                // and binds rows from a fresh provider read.
                                ListenSongsProvider.clearPlaying(activity);
                                fListView.setAdapter(fAdapter);
                                fListView.requestLayout();
                                fAdapter.notifyDataSetChanged();
                                AxToast.toast(AxToast.MsgType.INFO,activity,"已刪除["+item.get("songTitle")+"]");
                            }else {
                                AxToast.toast(AxToast.MsgType.ERROR,activity,"不能刪除檔案");
                            }
                        }else {
                            AxToast.toast(AxToast.MsgType.ERROR,activity,"檔案不存在");
                        }
                    }catch (Exception e) {
                        AxToast.toast(AxToast.MsgType.ERROR,activity,"不能刪除檔案");
                        fAdapter.notifyDataSetChanged();
                    }
                }
            };

            public int getCount() {
                return ListenSongsProvider.getSongsTitleAndPathList(container.getContext()).size();
            }

            public Object getItem(int position) {
                // Returns null for a position at or beyond the list size, or when the list is
                // empty.
                if (position < ListenSongsProvider.getSongsTitleAndPathList(container.getContext()).size() && ListenSongsProvider.getSongsTitleAndPathList(container.getContext()).size() != 0) {
                    return ListenSongsProvider.getSongsTitleAndPathList(container.getContext()).get(position);
                }
                return null;
            }
            // Ids are simply positions, so onItemClick's id equals its position.
            public long getItemId(int position) {return position;}
        };
        fListView =  vg.findViewById(R.id.listsong_listview);
        fListView.setAdapter(fAdapter);
        fListView.setOnItemClickListener(this);
        return vg;
    }

    private class ViewHolder
    {
        LinearLayout rowLayout;
    }

    /**
     * Page index 1 is selected before the service is asked to play. The clicked position is sent
     * under ListenPage2Play.INTENT_EXTRA_INDEX, the same key the play page uses.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // LoadCurrentSong
        ((ListenActivity)activity).setPageSelected(1);

        if (mListenActivity.service != null) {
            Intent serviceIntent = new Intent(activity, ListenPlayerService.class);
            serviceIntent.putExtra(ListenPage2Play.INTENT_EXTRA_INDEX, position);
            mListenActivity.service.onHandleWork(serviceIntent);
        }
    }

    /** When the page has been changed **/
    public void onRefresh()
    {
        // Forces the adapter to re-read the provider whenever this page is shown again.
        if (fAdapter != null) fAdapter.notifyDataSetChanged();
    }


}
