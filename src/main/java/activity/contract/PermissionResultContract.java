package activity.contract;

import android.content.Intent;

import e1.A_2;
import e1.e_2;
import e1.k_2;

import j1.d_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Turns a permission request result into a map from each permission name to whether it was
 * granted.
 */
public final class PermissionResultContract
  extends ResultContract
{
  public static final PermissionResultCompanion Companion = new PermissionResultCompanion(null);
  
  public PermissionResultContract() {}
  
  @Override
  public Map parseResult(int resultCode, Intent intent)
  {
    // -1 is Activity.RESULT_OK; any other code, a missing intent or a missing array gives the same
    // fallback result.
    if (resultCode != -1) {
      return A_2.d();
    }
    if (intent == null) {
      return A_2.d();
    }
    String[] stringArray = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
    int[] intArray = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
    if ((intArray != null) && (stringArray != null))
    {
      // a grant result of 0 means the permission was granted
      Collection grantedList = new ArrayList(intArray.length);
      for (int grantResult : intArray)
      {
        grantedList.add(Boolean.valueOf(grantResult == 0));
      }
      // pair each permission with its granted flag
      return A_2.g((Iterable)k_2.i((Iterable)e_2.f(stringArray), grantedList));
    }
    return A_2.d();
  }
  

  public static final class PermissionResultCompanion {

	  private PermissionResultCompanion() {}

	  /**
	   * The marker argument is ignored; this only delegates to the private constructor.
	   */
	  public PermissionResultCompanion(d_2 paramDefaultConstructorMarker){
		  this();
	  }
    
  }
}
