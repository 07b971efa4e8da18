/*
 * Holds column names and constants that several tables share, plus two ways to turn a numeric
 * setting into an integer progress position and back. IntStepParams spaces values evenly between
 * min and max. With smoothStart it also puts the values below one step on unit positions of their
 * own. IntArrayParams walks a fixed ascending list and treats list positions as progress. Both
 * clamp out-of-range input instead of failing.
 */
package com.gmail.sikambr.alarmius.tables;

public interface CustomTable {

    interface Columns {

        String ID = "_id";
        String NAME = "name";
        String LOCK_FLAG = "lock_flag";
        String INSERT_DATETIME = "insert_datetime";

    }

    interface Constraints {

        /**
         * VALUE_INVALID_ID and VALUE_INSERT_ID share the value -1, so comparisons against them
         * cannot tell the two apart.
         */
        long VALUE_INVALID_ID = -1;
        long VALUE_TEMPLATE_ID = 0;
        long VALUE_INSERT_ID = -1;

        int VALUE_BOOLEAN_TRUE = 1;

        int LOCK_FLAG_DEFAULT = 0;

        interface CustomParams {

            int getProgressMax();

            int adjustValue(int itemValue);
            int convertProgressToValue(int progress);
            int convertValueToProgress(int itemValue);

        }

        class IntStepParams implements CustomParams {

            final int min, max, step;
            final boolean smoothStart;

            public IntStepParams(int min, int max) {
                this(min, max, 1, false);
            }

            public IntStepParams(int min, int max, int step) {
                this(min, max, step, false);
            }

            public IntStepParams(int min, int max, int step, boolean smoothStart) {
                this.min = min;
                this.max = max;
                this.step = step;
                this.smoothStart = smoothStart;
            }

            @Override
            public int adjustValue(int itemValue) {
                if (itemValue < min) itemValue = min;
                else if (itemValue > max) itemValue = max;
                // With smoothStart, values up to one step pass through unchanged. For step 5, the
                // value 3 stays 3.
                if (smoothStart && (itemValue <= step)) return itemValue;
                // The integer division happens before Math.round, so the value drops to the
                // multiple of step below it. With step 10, 27 becomes 20.
                return Math.round(itemValue / step) * step;
            }

            @Override
            public int getProgressMax() {
                int result = (max - min) / step;
                // Adds step-1 extra positions for the unit values below the first step.
                if (smoothStart) result += step - 1;
                return result;
            }

            @Override
            public int convertValueToProgress(int itemValue) {
                int result = (adjustValue(itemValue) - min);
                // Values at or below one step under smoothStart map to themselves. Larger ones are
                // divided by step and shifted past the unit positions. With min 0 and step 5, the
                // value 10 gives 10/5 + 4 = 6.
                if (!smoothStart || (result > step)) {
                    result /= step;
                    if (smoothStart) result += step - 1;
                }
                return result;
            }

            @Override
            public int convertProgressToValue(int progress) {
                if (progress < 0) progress = 0;
                else if (progress > getProgressMax()) progress = getProgressMax();
                if (smoothStart && (progress < step)) return min + progress;
                if (smoothStart) progress -= step - 1;
                return min + (progress * step);
            }

        }

        class IntArrayParams implements CustomParams {

            final int[] array;

            IntArrayParams(int[] array) {
                this.array = array;
            }

            @Override
            public int getProgressMax() {
                return array.length - 1;
            }

            /**
             * Depends on the array being ascending. It returns the first entry at or above the
             * value, and the last entry when the value exceeds them all.
             */
            @Override
            public int adjustValue(int itemValue) {
                for (int item : array) {
                    if (itemValue <= item) return item;
                }
                return array[array.length - 1];
            }

            @Override
            public int convertProgressToValue(int progress) {
                if (progress < 0) progress = 0;
                else if (progress > getProgressMax()) progress = getProgressMax();
                return array[progress];
            }

            /**
             * Returns the position of the first entry at or above the value. With AUTOSTOP_PARAMS,
             * 100 gives 10, the position of 120.
             */
            @Override
            public int convertValueToProgress(int itemValue) {
                for (int i = 0; i < array.length; i++) {
                    if (itemValue <= array[i]) return i;
                }
                return getProgressMax();
            }

        }

    }

}
