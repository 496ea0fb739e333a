package dradavex.android.widget.config;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Writes and reads one serialized config section in the app's private files. Errors are printed,
 * not thrown, as in BannersData.
 */
final class ConfigFiles
{
    private ConfigFiles()
    {
    }

    static void save(Context context, String fileName, Serializable data)
    {
        try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
        {
            oos.writeObject(data);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when nothing was saved under fileName or it cannot be read.
     */
    static Object load(Context context, String fileName)
    {
        try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput(fileName)))
        {
            return ois.readObject();
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
