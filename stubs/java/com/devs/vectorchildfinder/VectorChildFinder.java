// Stand-in for VectorChildFinder (com.devs:vectorchildfinder), which no registry serves here.
// Written only from this project's callers: it shows a vector drawable in an ImageView and finds
// its paths by name, handing the work on to androidx.vectordrawable's VectorDrawableCompat, whose
// lookup by name is not public.
package com.devs.vectorchildfinder;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import org.xmlpull.v1.XmlPullParser;

public class VectorChildFinder {
    private final VectorDrawableCompat drawable;

    /**
     * Loads the vector resource as a drawable of its own and shows it in the ImageView, so that the
     * colours set on its paths show the next time the view is drawn.
     */
    public VectorChildFinder(Context context, int vectorResId, ImageView imageView) {
        Context source = context != null ? context : imageView.getContext();
        Resources resources = source.getResources();
        try (XmlResourceParser parser = resources.getXml(vectorResId)) {
            int type = parser.next();
            while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                type = parser.next();
            }
            drawable = VectorDrawableCompat.createFromXmlInner(resources, parser, Xml.asAttributeSet(parser), source.getTheme());
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a vector drawable: " + vectorResId, e);
        }
        imageView.setImageDrawable(drawable);
    }

    /** The path with that android:name, or null when the vector has none. */
    public VectorPath findPathByName(String name) {
        Object path = VectorPath.call(drawable, VectorDrawableCompat.class, "getTargetByName", name);
        return path == null ? null : new VectorPath(path);
    }
}
