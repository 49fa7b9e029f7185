package viewmodel.factory;

public abstract class ViewTreeViewModelStoreIds {

  /**
   * Public static copy of the generated resource id; the field is not final.
   */
  public static int view_tree_view_model_store_owner = R.id.view_tree_view_model_store_owner;
}
