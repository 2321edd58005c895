package ly.img.android.pesdk.backend.model.state.manager;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Wraps a value dump entry that is not written to a parcel. A parcelled one is read back as {@link Empty}.
 */
public abstract class NonPersistentWrapper {

    /**
     * Private, so Empty and Value are the only kinds.
     */
    private NonPersistentWrapper() {
    }

    public static final class Empty extends NonPersistentWrapper {
        /**
         * The one Empty instance; entries are told apart by type.
         */
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }
    }

    public static final class Value extends NonPersistentWrapper {
        @Nullable
        private final Object value;

        public Value(@Nullable Object value) {
            this.value = value;
        }

        @Nullable
        public Object getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the wrapped values are equal, two nulls included, so equal dumps compare
            // equal.
            return o instanceof Value && Objects.equals(value, ((Value) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }
    }
}
