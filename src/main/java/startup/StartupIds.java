package startup;

public abstract class StartupIds
{
  /**
   * Not final, so not a compile-time constant; callers read the current value.
   */
  public static int androidx_startup = 2131689501;
}
