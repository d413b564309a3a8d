/*
 * Compares the installed app's version name and code with the given ones and returns a
 * one-character code: "3" when both match, otherwise "1" or "2" chosen by the is_update flag
 * through isCriticalUpdate.
 */
package in.milanor.CutomClasses;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class CheckUpdateAvailable {
public CheckUpdateAvailable()
{

}
    /**
     * getPackageInfo on the app's own package name can throw NameNotFoundException, which is
     * passed on to the caller.
     */
    public String checkUpdateAvailable(Context contect, String str_version ,long versin_code, boolean is_update)throws PackageManager.NameNotFoundException {
        String islatestversin="";
        PackageManager manager =contect.getPackageManager();
        PackageInfo info =manager.getPackageInfo(contect.getPackageName(),0);
        String version =info.versionName;
        long verCode=info.versionCode;

        // Both must match: installed code 5 and name "1.2" against 5 and "1.2.1" takes the else
        // branch; the name check ignores case.
        if (verCode==versin_code && version.equalsIgnoreCase(str_version))
          {
              islatestversin="3";
          }
          else
          {
              islatestversin=isCriticalUpdate(is_update);
          }
       return islatestversin;
    }

    public String isCriticalUpdate(boolean is_update)
    {
        String isLatestVersion ="";

        if (is_update==false)
        {
            isLatestVersion="2";
        }else
        {
            isLatestVersion="1";
        }
      return isLatestVersion;
    }

}
