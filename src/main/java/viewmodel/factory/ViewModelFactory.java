package viewmodel.factory;

import androidx.lifecycle.B_2;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Creates view models from per-class initializers, matched by exact class equality, not by
 * subclass.
 */
public final class ViewModelFactory implements ViewModelProvider.Factory {

    private final ViewModelInitializer[] initializers;

    public ViewModelFactory(ViewModelInitializer... initializers){
        checks.Checks.checkParameterNotNull(initializers, "initializers");

        this.initializers = initializers;
    }

    @Override
    public ViewModel create(Class modelClass) {
        return B_2.a(this, modelClass);
    }

    @Override
    public ViewModel create(Class modelClass, ViewModelExtras extras) {
        checks.Checks.checkParameterNotNull(modelClass, "modelClass");
        checks.Checks.checkParameterNotNull(extras, "extras");

        ViewModel result = null;

        // The last initializer registered for the class wins
        for (ViewModelInitializer initializer: this.initializers)
        {
            if(checks.Checks.areEqual(initializer.getClazz(), modelClass) )
            {
                Object res = initializer.getInitializer().invoke(extras);
                // A later matching initializer that returns a non-ViewModel discards an earlier
                // match.
                if(res instanceof ViewModel){
                    result = (ViewModel) res;
                } else {
                    result = null;
                }
            }
        }

        // No matching initializer, or a null result, gives IllegalArgumentException naming the
        // class.
        if(result == null) throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());

        return result;
    }
}
