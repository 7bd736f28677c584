// Stand-in for Google's ads AdView (stubs/, see README): ads are not rebuilt, this is a plain
// View that lets the layouts inflate; no ad ever shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }
}
