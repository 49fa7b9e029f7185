package app.resources;

public abstract class ViewTreeLifecycleIds {

  /**
   * Public static copy of the generated resource id; the field is not final.
   */
  public static int view_tree_lifecycle_owner = R.id.view_tree_lifecycle_owner;
}
