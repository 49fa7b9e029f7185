package startup;

import android.content.Context;

import java.util.List;

/**
 * Raw List and Object returns leave all casting to callers.
 */
public interface Initializer
{
  public List dependencies();
  
  public Object create(Context context);
}
