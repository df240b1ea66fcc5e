/*
 * Holds the views of one file picker row and fills them from an Item. bind sets the name and icon,
 * shows the checkbox only for checkable items, and sends row clicks and checkbox changes to the
 * OnItemClickListener given at construction. That listener must be non-null before any click or
 * check arrives.
 */
package com.nordevio.imagetools.pixellab.controls.filePicker;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nordevio.imagetools.pixellab.R;

class ItemHolder extends RecyclerView.ViewHolder{
    private ImageView ivItemIcon;
    private TextView tvItemName;
    private CheckBox cbItemCheck;
    private OnItemClickListener itemClickListener;

    ItemHolder(View itemView, OnItemClickListener itemClickListener) {
        super(itemView);

        this.itemClickListener = itemClickListener;
        ivItemIcon=(ImageView) itemView.findViewById(R.id.item_icon_imageview);
        tvItemName=(TextView) itemView.findViewById(R.id.item_name_textview);
        cbItemCheck=(CheckBox) itemView.findViewById(R.id.item_check);
    }

    /**
     * Called each time the holder is reused for an item. Both listeners are replaced on every
     * call, so a click or check always reports the item bound last.
     */
    void bind(final Item item, boolean isChecked){

        tvItemName.setText(item.getName());

        ivItemIcon.setImageDrawable(item.getIcon());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(item);
            }
        });

        cbItemCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) itemClickListener.onItemCheck(item);
                else itemClickListener.onItemUnCheck(item);
            }
        });

        // The passed isChecked is applied only to checkable items. For the rest, the checkbox is
        // taken out of the layout with GONE rather than INVISIBLE.
        if (item.isCheckable()) {
            cbItemCheck.setChecked(isChecked);
            cbItemCheck.setVisibility(View.VISIBLE);
        } else cbItemCheck.setVisibility(View.GONE);


    }

    interface OnItemClickListener{
        void onItemClick(Item item);
        void onItemCheck(Item item);
        void onItemUnCheck(Item item);
    }

}
