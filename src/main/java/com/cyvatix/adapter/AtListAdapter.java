/*
 * Shows At records in an expandable list with up to two groups: records in the first list under
 * the ta_with_memo header and records in the second under ta_without_memo. getGroupCount returns 2
 * when both lists have items, 1 when only one does and 0 when both are empty; with a single group,
 * group 0 shows whichever list is non-empty. getChild, getChildrenCount, getChildView and
 * getGroupView each repeat this group-to-list mapping, so a change to one must be made in all of
 * them. Each child row has a hidden action drawer that slides open on tap and holds detail, edit,
 * add and delete buttons. The edit and delete buttons cast the context to TaActivity.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.CreateMemosActivity;
import com.cyvatix.DaysWithActivity;
import com.cyvatix.MemosFactoryActivity;
import com.cyvatix.R;
import com.cyvatix.TaActivity;
import com.cyvatix.TaEditTaActivity;
import com.cyvatix.models.db.At;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.AnimanUtils;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;

import java.util.List;

public class AtListAdapter extends BaseExpandableListAdapter {

    /**
     * Records shown in group 0 when both lists have items; their rows hide the delete button.
     */
    private List<At> atWithMemoList;

    /**
     * Records shown in group 1 when both lists have items; their rows show the delete button.
     */
    private List<At> atWithoutMemoList;

    private Context mContext;

    private LayoutInflater inflater;

    /**
     * Child and group layout ids; the child layout must contain the ta_item_* and
     * ta_ava_url/ta_name/ta_intro views, and the group layout must contain ta_group_header and
     * ta_group_header_icon.
     */
    private int itemResource;

    private int groupResource;

    /**
     * Both lists are kept by reference and neither may be null, because getGroupCount calls size()
     * on each.
     */
    public AtListAdapter(Context context, List<At> atList, List<At> atNoMemo, int itemResource, int groupResource) {
        this.mContext = context;
        this.atWithMemoList = atList;
        this.atWithoutMemoList = atNoMemo;
        this.itemResource = itemResource;
        this.groupResource = groupResource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only swaps the references; the list view redraws only after the caller notifies the adapter
     * of the change.
     */
    public void updateList(List<At> newList, List<At> atNoMemo) {
        this.atWithMemoList = newList;
        this.atWithoutMemoList = atNoMemo;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // With 2 records in the first list and none in the second, getGroupCount is 1, so group 0
        // falls to the last branch and picks the first list because it is non-empty. A
        // groupPosition above 0 can only occur when there are two groups.
        if (getGroupCount() > 1 && groupPosition == 0) {
            return atWithMemoList.get(childPosition);
        } else if (groupPosition > 0) {
            return atWithoutMemoList.get(childPosition);
        } else {
            if (atWithMemoList.size() > 0) {
                return atWithMemoList.get(childPosition);
            }
            return atWithoutMemoList.get(childPosition);
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are indexes within a group, not record ids; hasStableIds returns false to match.
        return childPosition;
    }

    /**
     * Caches the row's view lookups on the row itself, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        public LinearLayout mLayout;

        public LinearLayout operateDrawer;
        public ImageView avaImageView;
        public TextView nameTextView;
        public TextView introTextView;

        public ImageView mDetailButton;
        public ImageView mEditTag;
        public ImageView mAddTag;
        public ImageView mDeleteTag;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            final ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(this.itemResource, parent, false);
            holder = new ViewHolder();

            holder.mLayout = (LinearLayout) convertView.findViewById(R.id.ta_item_layout);
            holder.operateDrawer = (LinearLayout) convertView.findViewById(R.id.ta_item_action_content);
            holder.avaImageView = (ImageView) convertView.findViewById(R.id.ta_ava_url);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.ta_name);
            holder.introTextView = (TextView) convertView.findViewById(R.id.ta_intro);

            holder.mDetailButton = (ImageView) convertView.findViewById(R.id.ta_item_list);
            holder.mEditTag = (ImageView) convertView.findViewById(R.id.ta_item_edit);
            holder.mAddTag = (ImageView) convertView.findViewById(R.id.ta_item_add);
            holder.mDeleteTag = (ImageView) convertView.findViewById(R.id.ta_item_delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final At at;
        final boolean isHaveMemo;
        // Same mapping as getChild. isHaveMemo is true for group 0 when there are two groups and
        // false for group 1. In the single-group case it is true exactly when the first list is
        // the non-empty one.
        if (getGroupCount() > 1 && groupPosition == 0) {
            isHaveMemo = true;
            at = atWithMemoList.get(childPosition);
        } else if (groupPosition > 0) {
            isHaveMemo = false;
            at = atWithoutMemoList.get(childPosition);
        } else {

            if (atWithMemoList.size() > 0) {
                at = atWithMemoList.get(childPosition);
            } else {
                at = atWithoutMemoList.get(childPosition);
            }
            isHaveMemo = atWithMemoList.size() > 0;
        }

        if (at != null) {
            holder.nameTextView.setText(at.getName());
            // The avatar is read from disk only when the path is non-empty and the file exists;
            // otherwise the default icon for the current theme is shown.
            if (!StringUtils.isNullOrEmpty(at.getAvatar()) && FileUtils.isFileExists(at.getAvatar())) {
                holder.avaImageView.setImageBitmap(FileUtils.readAsBitmap(at.getAvatar()));
            } else {
                holder.avaImageView
                        .setImageResource(ThemeUtils.isNormalMode() ? R.drawable.ta_icon_default : R.drawable.black_ta_icon_default);
            }

            if (StringUtils.isNullOrEmpty(at.getDesc())) {
                holder.introTextView.setText(R.string.ta_default_desc);
            } else {
                holder.introTextView.setText(at.getDesc());
            }

            // Collapses the drawer on every bind, because a recycled row may still have a drawer
            // that was opened for another record.
            holder.operateDrawer.setVisibility(View.GONE);

            // Flat position of this row in the list, counting the group headers
            final int listPosition;
            // Group 0's header is flat position 0, so its children start at 1. With 3 children in
            // group 0, group 1's header is at 4 and its first child at 5. Group 0's children are
            // counted only while it is expanded.
            if (groupPosition == 0) {
                listPosition = childPosition + 1;
            } else {
                listPosition = (((ExpandableListView) parent).isGroupExpanded(0) ? getChildrenCount(0) : 0) + 2
                        + childPosition;
            }

            holder.mLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Looks the drawer up from the clicked row view rather than from the holder,
                    // so the drawer that animates is the one in the row actually tapped.
                    final LinearLayout operateDrawer = (LinearLayout) v.findViewById(R.id.ta_item_action_content);

                    AnimanUtils.AnimationExpandListener expandListener = new AnimanUtils.AnimationExpandListener() {

                        @Override
                        public void expandStart(boolean isExpand) {
                            // When this row is the last visible one as expansion starts, the list
                            // scrolls one position further so the opening drawer comes into view.
                            // After expansion ends, it scrolls back to the row itself.
                            if (((ListView) parent).getLastVisiblePosition() == listPosition) {
                                ((ListView) parent).smoothScrollToPosition(listPosition + 1);
                            }
                        }

                        @Override
                        public void expandEnd(boolean isExpand) {
                            if (isExpand) {
                                if (((ListView) parent).getLastVisiblePosition() == listPosition) {
                                    ((ListView) parent).smoothScrollToPosition(listPosition);
                                }
                            }
                        }
                    };

                    // GONE means the drawer is closed, so this branch opens it. If the row is the
                    // last visible one, it is first moved to 50 pixels from the top of the list.
                    if (operateDrawer.getVisibility() == View.GONE) {
                        if (((ListView) parent).getLastVisiblePosition() == listPosition) {
                            ((ListView) parent).setSelectionFromTop(listPosition, 50);
                        }
                        Animation animation = AnimanUtils.expand(operateDrawer, true, expandListener);

                        // Clears any running animation before attaching the new one, so a
                        // half-finished expand or collapse is replaced rather than stacked.
                        operateDrawer.clearAnimation();
                        operateDrawer.setAnimation(animation);
                        animation.start();
                    } else {

                        Animation animation = AnimanUtils.expand(operateDrawer, false, expandListener);

                        operateDrawer.clearAnimation();
                        operateDrawer.setAnimation(animation);
                        animation.start();
                    }
                }
            });

            holder.mDetailButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, DaysWithActivity.class);
                    // Passes the record's id and name under these string keys to the detail
                    // activity.
                    i.putExtra("com.cyvatix.message.key.at.id", at.getId());
                    i.putExtra("com.cyvatix.message.key.at.name", at.getName());
                    mContext.startActivity(i);
                }
            });

            holder.mEditTag.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, TaEditTaActivity.class);
                    // Request code 1 sends the edit result back to the TaActivity that hosts this
                    // list.
                    intent.putExtra("TA_LIST_CURRENT_ITEM_ID", at.getId());
                    ((TaActivity) mContext).startActivityForResult(intent, 1);
                }
            });

            holder.mAddTag.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, CreateMemosActivity.class);
                    // MODE_FROM_TA together with the record name opens the memo editor for this
                    // record.
                    intent.putExtra("com.cyvatix.CreateMemoActivity.mode", MemosFactoryActivity.MODE_FROM_TA);
                    intent.putExtra("com.cyvatix.CreateMemoActivity.at.name", at.getName());
                    mContext.startActivity(intent);
                }
            });

            // Delete is only offered for records from the second list.
            if (isHaveMemo) {
                holder.mDeleteTag.setVisibility(View.GONE);
            } else {
                holder.mDeleteTag.setVisibility(View.VISIBLE);
            }

            holder.mDeleteTag.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((TaActivity) mContext).deleteTaFromDb(at);
                    // After the activity deletes the record from the database, local sync data is
                    // also removed. If the cached user's email is not "0", deleteTaFromLocal is
                    // called with true. Otherwise, if the record's own user email is not "0", it
                    // is called with false. When both are "0", nothing further is done.
                    if (!Setting.getAsyncUserCache().getEmail().equals("0")) {
                        AsyncDataUtils.deleteTaFromLocal(at, true);
                    } else if (!at.getUseremail().equals("0")) {
                        AsyncDataUtils.deleteTaFromLocal(at, false);
                    }
                }
            });
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Same group-to-list mapping as getChild. For example, with 3 records in the first list
        // and 0 in the second, group 0 reports 3.
        if (getGroupCount() > 1 && groupPosition == 0) {
            return atWithMemoList.size();
        } else if (groupPosition > 0) {
            return atWithoutMemoList.size();
        } else {
            if (atWithMemoList.size() > 0) {
                return atWithMemoList.size();
            }
            return atWithoutMemoList.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // Examples: sizes 3 and 2 give 2 groups; sizes 0 and 2 give 1 group; sizes 0 and 0 give no
        // groups.
        if (atWithoutMemoList.size() > 0 && atWithMemoList.size() > 0) {
            return 2;
        } else {
            if (atWithoutMemoList.size() > 0 || atWithMemoList.size() > 0) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh header is inflated on every call and convertView is ignored, so the text and
        // arrow are always set on a new view.
        convertView = inflater.inflate(groupResource, parent, false);

        TextView header = (TextView) convertView.findViewById(R.id.ta_group_header);
        ImageView indicator = (ImageView) convertView.findViewById(R.id.ta_group_header_icon);

        // With one group, the header is chosen from which list is non-empty, matching the mapping
        // in getChild.
        if (getGroupCount() > 1) {
            if (groupPosition == 0) {
                header.setText(R.string.ta_with_memo);
            } else {
                header.setText(R.string.ta_without_memo);
            }
        } else {
            if (atWithMemoList.size() > 0) {
                header.setText(R.string.ta_with_memo);
            } else {
                header.setText(R.string.ta_without_memo);
            }
        }

        // A down arrow marks an expanded group and a right arrow a collapsed one.
        if (isExpanded) {
            indicator.setImageResource(R.drawable.icn_arrow_down);
        } else {
            indicator.setImageResource(R.drawable.icn_arrow_right);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
