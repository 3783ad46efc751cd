/*
 * Shows chat messages in two layouts chosen by each entry's item type, each with a date, the
 * message text and a round avatar. Data arrives through setmData, which replaces the list and
 * triggers a redraw; before that, getCount reports zero rows. Avatars are fetched with
 * ListImageDownLoader under the key "card/" plus the head picture name, and drawn as a
 * CircleImageDrawable when a bitmap arrives.
 */
package com.rendavik.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavik.R;
import com.rendavik.model.ChatEntity;
import com.rendavik.util.ListImageDownLoader;
import com.rendavik.util.ListImageDownLoader.OnImageDownload;
import com.rendavik.view.CircleImageDrawable;

import java.util.List;

public class CounselAdapter extends BaseAdapter{
    
    private Context mContext = null;
    
    private LayoutInflater mInflater = null;

    /**
     * Stays null until setmData is called; getCount guards that case.
     */
    private List<ChatEntity>  mData = null;
    
    public CounselAdapter(Context context){
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }
    

    /**
     * Swaps the list reference without copying it and redraws at once.
     */
    public void setmData(List<ChatEntity> datas){
    	this.mData = datas;
    	
    	this.notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType(int position) {
    	// The entry's own type decides the layout. getView binds only 0 and 1, matching the count
    	// of two below.
    	return mData.get(position).getItem_type();
    }

    @Override
    public int getViewTypeCount() {
    	return 2;
    }
    

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int i) {
        return  mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
    	
        // Type 0 uses lv_counsel and type 1 uses lv_counsel2. The two branches differ only in the
        // layout they inflate.
        int itemType = this.getItemViewType(position);
        if(itemType == 0){
        	ChatEntity ce = mData.get(position);
        	ViewHolder1 viewHolder1 = null;
        	if(convertView == null){
        		viewHolder1 = new ViewHolder1();
        		convertView = mInflater.inflate(R.layout.lv_counsel, viewGroup,false);
        		viewHolder1.iv_face = (ImageView) convertView.findViewById(R.id.iv_face);
        		viewHolder1.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
        		viewHolder1.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
        		
        		
        		// The avatar is requested only while inflating a new row and only when a head
        		// picture name is present. The image view is tagged with the same key passed to
        		// the downloader.
        		if (!TextUtils.isEmpty(ce.getHeadPic())) {
        			viewHolder1.iv_face.setTag("card/" + ce.getHeadPic());
					ListImageDownLoader downLoader = new ListImageDownLoader();
					downLoader.imageDownload("card/" + ce.getHeadPic(),
							viewHolder1.iv_face, mContext, new OnImageDownload() {
										@Override
										public void onDownloadSucc(
												Bitmap bitmap,
												String c_url,
												ImageView imageView) {
											// A null bitmap leaves whatever the image view already
											// shows.
											if (null != bitmap) {
												imageView.setImageDrawable(new CircleImageDrawable(bitmap));
											}
										}
									});
        		}
        		
        		convertView.setTag(viewHolder1);
        	}else{
        		viewHolder1 = (ViewHolder1) convertView.getTag();
        	}
        	
        	// Date and text are set on every bind, for new and recycled rows alike.
        	viewHolder1.tv_date.setText(ce.getAcceptDate());
        	viewHolder1.tv_msg.setText(ce.getContent());
        	
        }else if(itemType == 1){
        	ChatEntity ce = mData.get(position);
        	ViewHolder2 viewHolder2 = null;
        	if(convertView == null){
        		viewHolder2 = new ViewHolder2();
        		convertView = mInflater.inflate(R.layout.lv_counsel2, viewGroup,false);
        		viewHolder2.iv_face = (ImageView) convertView.findViewById(R.id.iv_face);
        		viewHolder2.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
        		viewHolder2.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
        		
        		if (!TextUtils.isEmpty(ce.getHeadPic())) {
        			viewHolder2.iv_face.setTag("card/" + ce.getHeadPic());
					ListImageDownLoader downLoader = new ListImageDownLoader();
					downLoader.imageDownload("card/" + ce.getHeadPic(),
							viewHolder2.iv_face, mContext, new OnImageDownload() {
										@Override
										public void onDownloadSucc(
												Bitmap bitmap,
												String c_url,
												ImageView imageView) {
											if (null != bitmap) {
												imageView.setImageDrawable(new CircleImageDrawable(bitmap));
											}
										}
									});
        		}
        		
        		convertView.setTag(viewHolder2);
        	}else{
        		viewHolder2 = (ViewHolder2) convertView.getTag();
        	}
        	
        	viewHolder2.tv_date.setText(ce.getAcceptDate());
        	viewHolder2.tv_msg.setText(ce.getContent());
        }
        
        
        
        return convertView;
    }

    
   
    
    /**
     * view holder
     */
    private class ViewHolder1 {
        ImageView iv_face;
        TextView tv_date;
        TextView tv_msg;
        
    }
    
    /**
     * Same fields as ViewHolder1, found in the lv_counsel2 layout.
     */
    private class ViewHolder2 {
        ImageView iv_face;
        TextView tv_date;
        TextView tv_msg;
        
    }
}
