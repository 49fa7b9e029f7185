package activity.contract;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import j1.d_2;

/**
 * Wraps the result code and intent unchanged in an ActivityResult, with no check on the code or a
 * null intent.
 */
public final class SimpleResultContract
  extends ResultContract
{
  public static final SimpleResultCompanion Companion = new SimpleResultCompanion(null);
  
  public SimpleResultContract() {}
  
  @Override
  public ActivityResult parseResult(int resultCode, Intent intent)
  {
    return new ActivityResult(resultCode, intent);
  }
  

  public static final class SimpleResultCompanion {

	    private SimpleResultCompanion() {}

	    public SimpleResultCompanion(d_2 paramDefaultConstructorMarker){
	        this();
	    }
	    
	  }
}
