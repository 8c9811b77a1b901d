/*
 * Binds a ranked list of Item objects to rows, choosing for each position between an ad row and a
 * normal row by the item's id. Ad rows host a WebView that loads an ad page and sends link taps
 * either back into that WebView or out to an external viewer. Normal rows prefix the title with
 * the 1-based list position as a rank. They also show a new marker and bookmark and check icons
 * read from BK_ and CHK_ keys in the preferences file DetailActivity also uses.
 */
package com.talsania.zotto.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsania.zotto.R;
import com.talsania.zotto.format.Item;

import java.util.ArrayList;

public class RankingItemListAdapter extends ArrayAdapter<Item> {
    /**
     * The inflater is fetched once from the constructor's context and reused for every row.
     */
    private LayoutInflater mInflater;
    /**
     * The context is kept so that ad link taps can start activities.
     */
    private Context mContext;

    SharedPreferences pref = null;

    public RankingItemListAdapter(Context context, ArrayList<Item> objects) {
        super(context, 0, objects);

        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        pref = mContext.getSharedPreferences("COM_TALSANIA_KOWAI", Context.MODE_PRIVATE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewWrapperNormal wrapper = null;
        ViewWrapperAdView wrapperAd = null;
        View row;

        // entry and its id must be non-null, since equals is called on the id below.
        final Item entry = this.getItem(position);

        // 初期化
        if(entry.getItemId().equals("ADXXXX")) {
            // 広告アイテム
            row = mInflater.inflate(R.layout.item_list_row_with_ad, null);
            // Exactly one of wrapper and wrapperAd is non-null after this branch. The second
            // branch tests the same id, so it always uses the one that was set.
            wrapperAd = new ViewWrapperAdView(row);
        } else {
            // 通常アイテム
            row = mInflater.inflate(R.layout.item_list_row, null);
            wrapper = new ViewWrapperNormal(row);
        }

        if(entry.getItemId().equals("ADXXXX")) {
            // 広告アイテムの場合はWebViewで広告を表示
            wrapperAd.webview.getSettings().setJavaScriptEnabled(true);
            wrapperAd.webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            wrapperAd.webview.getSettings().setAppCacheEnabled(false);
            wrapperAd.webview.setBackgroundColor(0x00000000);

            // ソフトウェアレイヤーで描画
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	// setLayerType exists only from API 11, hence the version check.
            	wrapperAd.webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            wrapperAd.webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Both branches return true, so the WebView never navigates on its own.
                    // Ad-server links are loaded into it explicitly, and every other URL goes to
                    // whatever app handles ACTION_VIEW for that URI.
                    if(url.startsWith("https://adserver.example/")) {
                    	view.loadUrl(url);
                    } else {
	                    Uri uri = Uri.parse(url);
	                    Intent i = new Intent(Intent.ACTION_VIEW,uri);
	                    try {
	                    	// If no app can open the link, the exception is swallowed and the tap
	                    	// does nothing.
	                    	mContext.startActivity(i);
	                    } catch (ActivityNotFoundException e) {
	                    	// リンクを開けるアプリが無い場合は何もしない
	                    }
                    }
                    return true;
                }
            });

            // 広告本体を取得
            wrapperAd.webview.loadUrl("https://adserver.example/com.talsania.zotto/adview.php");
        } else {
        	// ブックマーク状態を読み込んで設定
            if(pref.getBoolean("BK_"+entry.getItemId(), false)) {
        		wrapper.bookmarkImage.setImageResource(R.drawable.book_on);
        	} else {
        		wrapper.bookmarkImage.setImageResource(R.drawable.book_off);
        	}
            // The tag is the adapter position, not the item id.
            wrapper.bookmarkImage.setTag(position);

            // The rank comes from the list position alone: position 0 shows as "1位 " followed by
            // the title. The list must therefore already be in ranking order, and any ad item also
            // takes up a position number.
            wrapper.title.setText((position + 1) + "位 " + entry.getItemTitle());
            // This field is always blanked for normal items.
            wrapper.prText.setText("");

            if(entry.getNewFlag()) {
            	wrapper.latestImage.setImageResource(R.drawable.latest);
            	wrapper.latestImage.setVisibility(View.VISIBLE);
            } else {
            	wrapper.latestImage.setImageResource(R.drawable.latest_dummy);
            	// INVISIBLE, unlike GONE, keeps the marker's space, so the row layout is the same
            	// whether or not the item is new.
            	wrapper.latestImage.setVisibility(View.INVISIBLE);
            }
            
            // 未チェックの場合はチェックオフ画像をセット
            // チェック済みの場合は画像なし
            if(!pref.getBoolean("CHK_"+entry.getItemId(), false)) {
            	wrapper.checkImage.setImageResource(R.drawable.check_off);
            } else {
            	// Resource id 0 clears the image.
            	wrapper.checkImage.setImageResource(0);
            }
        }

        return row;
    }

    /**
     * Holds the subviews of a normal row, looked up once per inflated row.
     */
    class ViewWrapperNormal {
        public final TextView title;
        public final TextView prText;
        public final ImageView bookmarkImage;
        public final ImageView latestImage;
        public final ImageView checkImage;

        ViewWrapperNormal(View base) {
            bookmarkImage = (ImageView)base.findViewById(R.id.bookmark);
            title = (TextView)base.findViewById(R.id.txtTitle);
            prText = (TextView)base.findViewById(R.id.txtPR);
            latestImage = (ImageView)base.findViewById(R.id.latest);
            checkImage = (ImageView)base.findViewById(R.id.check);
        }
    }

    /**
     * Holds the WebView of an ad row.
     */
    class ViewWrapperAdView {
        public final WebView webview;

        ViewWrapperAdView(View base) {
        	webview = (WebView)base.findViewById(R.id.webview);
        }
    }
}
