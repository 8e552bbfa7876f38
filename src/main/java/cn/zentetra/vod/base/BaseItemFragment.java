package cn.zentetra.vod.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base of a page inside a tab's pager, carrying that page's index and item.
 *
 * Factories put the index under "position_key" and the item under "key_data" in the arguments;
 * onCreate reads them back into position and data, so both survive re-creation. Pages built
 * without them keep position 0 and data null. The view is inflated from getLayoutResID.
 *
 * @param <T> the item the page shows, stored as Serializable in the arguments
 */
public abstract class BaseItemFragment<T> extends SupportFragment {

    private static final String KEY_POSITION = "position_key";
    private static final String KEY_DATA = "key_data";

    /**
     * Index of this page in its pager.
     */
    protected int position;

    /**
     * The item this page was created for, or null.
     */
    protected T data;

    @LayoutRes
    public abstract int getLayoutResID();

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt(KEY_POSITION, 0);
            data = (T) args.getSerializable(KEY_DATA);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResID(), container, false);
    }
}
