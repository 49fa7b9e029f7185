package app.coroutines;

public interface JobKey extends f1.a_2.a_3 {
    /**
     * Key under which this element is looked up in a context.
     */
    public static final Key KEY = Key.INSTANCE;

    public final class Key implements f1.a_2.b_2 {
        final static Key INSTANCE = new Key();

        /**
         * The private constructor keeps INSTANCE the only Key, the one exposed as KEY.
         */
        private Key() {
        }
    }
}
