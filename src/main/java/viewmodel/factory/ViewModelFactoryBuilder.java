package viewmodel.factory;

import androidx.lifecycle.ViewModelProvider;

import functions.OneArgFunction;

import reflection.ClassReference;

import java.util.ArrayList;
import java.util.List;

public final class ViewModelFactoryBuilder {

    private final List<ViewModelInitializer> initializers = new ArrayList<>();

    /**
     * Registration order is kept. With two initializers for one class, the later one wins in the
     * factory.
     */
    public final void addInitializer(ClassReference clazz, OneArgFunction initializerAction) {
        checks.Checks.checkParameterNotNull(clazz, "clazz");
        checks.Checks.checkParameterNotNull(initializerAction, "initializer");
        this.initializers.add(new ViewModelInitializer(classmapping.ClassMapping.toJavaClass(clazz), initializerAction));
    }

    public final ViewModelProvider.Factory build() {
        // build copies the list into an array, so later addInitializer calls do not change a
        // factory already built.
        return new ViewModelFactory(this.initializers.toArray(new ViewModelInitializer[0]));
    }
}
