package com.ixvadex.carshare.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixvadex.carshare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipeable car photos: one page per URL, each an ImageView inflated from
 * car_image_view_pager_fragment and filled by ImageLoader.
 */
public class CarImageViewPager extends ViewPager {
    private final List<String> mPhotoUrls = new ArrayList<String>();
    private final PhotoAdapter mAdapter = new PhotoAdapter();

    public CarImageViewPager(Context context) {
        super(context);
        setAdapter(mAdapter);
    }

    public CarImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(mAdapter);
    }

    /**
     * The list is copied. Passing the same URLs again (the details list rebuilds its header on
     * every load) changes nothing, so the page being viewed is kept.
     */
    public void setPhotoUrls(List<String> urls) {
        List<String> newUrls = urls == null? new ArrayList<String>(): urls;
        if (newUrls.equals(mPhotoUrls)) {
            return;
        }
        mPhotoUrls.clear();
        mPhotoUrls.addAll(newUrls);
        mAdapter.notifyDataSetChanged();
    }

    private class PhotoAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPhotoUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = (ImageView) LayoutInflater.from(getContext())
                    .inflate(R.layout.car_image_view_pager_fragment, container, false);
            container.addView(imageView);
            ImageLoader.getInstance().displayImage(mPhotoUrls.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cancelling keeps a late load from landing in a page that is gone.
            ImageLoader.getInstance().cancelDisplayTask((ImageView) object);
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt whenever the URL list changes.
            return POSITION_NONE;
        }
    }
}
