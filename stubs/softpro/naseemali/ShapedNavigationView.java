/* Stand-in for softpro.naseemali's ShapedNavigationView (not served by the registries here): a plain
   material NavigationView, without the curved edge. */
package softpro.naseemali;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.navigation.NavigationView;

public class ShapedNavigationView extends NavigationView {

    public ShapedNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
