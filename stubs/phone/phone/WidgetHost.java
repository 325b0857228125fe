/*
 * Stand-in for the home screen that hosts the widget: Robolectric's AppWidgetManager drops
 * updates addressed to a provider (updateAppWidget(ComponentName, RemoteViews)); a home screen
 * applies them to each of the provider's widgets, and so does this shadow.
 */
package phone;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
