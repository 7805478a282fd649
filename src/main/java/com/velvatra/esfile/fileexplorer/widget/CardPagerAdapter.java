/*
 * Backs a ViewPager with cards that are inflated once, in addCard, and kept for the adapter's
 * lifetime. Four parallel lists share one index: index i holds the card's id, its title, its root
 * view and the inner card_container layout that callers fill. instantiateItem and destroyItem only
 * attach the stored view to the pager and detach it again, so a card's contents survive being
 * scrolled away.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.velvatra.esfile.fileexplorer.R;

import java.util.ArrayList;

public class CardPagerAdapter extends PagerAdapter {

    private final Context context;

    /* model */
    private final ArrayList<Object> cardIds;
    private final ArrayList<String> titles;

    /* UI */
    private final ArrayList<View> cardViews;
    private final ArrayList<LinearLayout> cardContainers;

    public CardPagerAdapter(Context context) {
        this.context = context;
        cardIds = new ArrayList<>();
        titles = new ArrayList<>();
        cardViews = new ArrayList<>();
        cardContainers = new ArrayList<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in cardViews, so a later instantiateItem can attach the same instance
        // again.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return cardIds.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // No inflation happens here; the view built by addCard is reused, so its position must be
        // below getCount.
        View currentCard = cardViews.get(position);

        container.addView(currentCard);
        return currentCard;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works by identity because instantiateItem returns the page view itself as its key
        // object.
        return view == object;
    }

    /**
     * Appends to all four lists at once to keep their indexes aligned. Inflating against parent
     * without attaching gives the card suitable layout params; the pager adds it later.
     */
    public void addCard(ViewGroup parent, String id, String title) {
        cardIds.add(id);
        titles.add(title);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_card_container, parent, false);
        cardViews.add(view);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.card_container);
        cardContainers.add(container);
        notifyDataSetChanged();
    }

    public LinearLayout getCardContainer(int position) {
        return cardContainers.get(position);
    }

    public View getCardView(int position) {
        return cardViews.get(position);
    }

}
