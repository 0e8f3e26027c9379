// Stand-in for the Android support library's activity base: the platform Activity, with the
// custom non-configuration instance handed through the platform's retained instance.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance()
    {
        // Returns the custom object bare; the library wraps it in its own holder.
        return onRetainCustomNonConfigurationInstance();
    }
}
