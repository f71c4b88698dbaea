/*
 * Shows family members and pending invitees as a RecyclerView list in which each row may have a
 * cancel button. Whether that button shows depends on the row type and on whether the viewer is
 * the organizer. The host activity must implement OnRemoveMemberClickListener. The listener is
 * captured in onAttach, handed to the adapter in onActivityCreated, and called when a row's cancel
 * button is tapped. The list stays empty until the host pushes rows through setMembers.
 */
package com.galdador.smartplug.family;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.smartplug.R;

import java.util.ArrayList;

public class FamilyMembersFragment extends Fragment {

    /**
     * The user id given to newInstance is stored in the fragment arguments under this key and read
     * back when the adapter is built.
     */
    private static final String KEY_USER_ID = "com.galdador.smartplug.family.KEY_USER_ID";

    @BindView(R.id.list_view) RecyclerView mListView;

    private MembersAdapter mMembersAdapter = null;
    /**
     * Loaded in onCreateView, before any row holder exists, and applied to every row's cancel
     * button in ViewHolder.
     */
    private Typeface mIconFont = null;

    private OnRemoveMemberClickListener mOnRemoveMemberClickListener = null;

    public FamilyMembersFragment() {
    }

    public static FamilyMembersFragment newInstance(String userId) {
        FamilyMembersFragment fragment = new FamilyMembersFragment();
        Bundle args = new Bundle();
        args.putString(KEY_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    // <editor-fold desc="// Lifecycle">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_family_members, container, false);
        ButterKnife.bind(this, view);

        mIconFont = Typeface.createFromAsset(getActivity().getAssets(), "smartplug.ttf");

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        Bundle bundle = getArguments();

        // The adapter is created here, after onAttach has set the listener. setMembers must not be
        // called before this runs, because mMembersAdapter is null until then.
        mMembersAdapter = new MembersAdapter(bundle.getString(KEY_USER_ID), mOnRemoveMemberClickListener);
        mListView.setAdapter(mMembersAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface fails at attach time, with a message naming
        // that host.
        try {
            mOnRemoveMemberClickListener = (OnRemoveMemberClickListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnRemoveMemberClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // </editor-fold>

    // <editor-fold desc="// Our method">

    void setMembers(boolean isOrganizer, ArrayList<MemberDisplayItem> memberDisplayItems) {
        // The adapter keeps a reference to the given list rather than a copy, and
        // notifyDataSetChanged rebinds every row.
        mMembersAdapter.setMembers(isOrganizer, memberDisplayItems);
        mMembersAdapter.notifyDataSetChanged();
    }

    // </editor-fold>

    // <editor-fold desc="// OnRemoveMemberClickListener">

    interface OnRemoveMemberClickListener {
        void onRemoveMemberClicked(MemberDisplayItem memberItem);
    }

    // </editor-fold>

    // <editor-fold desc="// MembersAdapter">

    class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.ViewHolder> {

        private ArrayList<MemberDisplayItem> mMembers = null;
        private boolean mIsOrganizer = false;
        private String mUserId = "";
        private OnRemoveMemberClickListener mOnRemoveMemberClickListener;

        MembersAdapter(String userId, OnRemoveMemberClickListener listener) {
            mUserId = userId;
            mOnRemoveMemberClickListener = listener;
        }

        void setMembers(boolean isOrganizer, ArrayList<MemberDisplayItem> memberDisplayItems) {
            mIsOrganizer = isOrganizer;
            mMembers = memberDisplayItems;
        }

        @android.support.annotation.NonNull
        @Override
        public MembersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.item_member, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@android.support.annotation.NonNull MembersAdapter.ViewHolder holder, int position) {
            // Rows are bound only when the position lies inside the current list; with a null list
            // nothing is bound.
            if ((mMembers != null) && (position >= 0) && (position < mMembers.size())) {
                MemberDisplayItem member = mMembers.get(position);
                holder.textName.setText(member.memberName);

                // Row type 0 (organizer) never has a cancel button. Type 1 (member) shows it on
                // the user's own row or to the organizer. Type 2 (pending) shows it only to the
                // organizer. Example: a non-organizer sees the button on their own member row but
                // not on anyone else's.
                switch (member.type) {
                    case 0: {
                        // This member is family organizer.
                        holder.textDesc.setText(R.string.organizer);
                        holder.textCancel.setVisibility(View.GONE);
                        break;
                    }

                    case 1: {
                        // This member is normal member.
                        holder.textDesc.setText("");

                        // Show remove button for the organizer, or when this item is the user itself.
                        if (member.isSelf || mIsOrganizer) {
                            holder.textCancel.setVisibility(View.VISIBLE);
                        } else {
                            holder.textCancel.setVisibility(View.GONE);
                        }
                        break;
                    }

                    case 2: {
                        // This member is waiting for approval.
                        holder.textDesc.setText(R.string.pending);

                        // Show cancel button for the organizer.
                        if (mIsOrganizer) {
                            holder.textCancel.setVisibility(View.VISIBLE);
                        } else {
                            holder.textCancel.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until setMembers has been called.
            return (mMembers == null ? 0 : mMembers.size());
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView textName;
            TextView textDesc;
            TextView textCancel;

            ViewHolder(View itemView) {
                super(itemView);
                textName = (TextView) itemView.findViewById(R.id.text_name);
                textDesc = (TextView) itemView.findViewById(R.id.text_desc);
                textCancel = (TextView) itemView.findViewById(R.id.text_cancel);

                // mIconFont belongs to the enclosing fragment, so holders can only be created
                // after onCreateView has loaded it.
                textCancel.setTypeface(mIconFont);
                textCancel.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while a layout change is pending, so the bounds
                // check drops taps that arrive at that moment.
                int pos = getAdapterPosition();
                if ((mMembers != null) && (pos >= 0) && (pos < mMembers.size())) {
                    MemberDisplayItem member = mMembers.get(pos);

                    switch (v.getId()) {
                        case R.id.text_cancel: {
                            mOnRemoveMemberClickListener.onRemoveMemberClicked(member);
                            break;
                        }
                    }
                }
            }
        }
    }

    // </editor-fold>

}
