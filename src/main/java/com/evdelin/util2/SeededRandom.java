package com.evdelin.util2;

/**
 * Seeded generator of scrambled indices for a sequence of a configurable
 * size. Its internal state can be snapshotted and restored.
 */
public class SeededRandom {
    /**
     * Maps successive indices through scrambling steps driven by the state words. next, setSize
     * and getSize are synchronized; snapshot and restore are not.
     */
    static public class Generator {

        /**
         * Snapshot of a generator's state.
         */
        public static class State {
            public int[] state;
            public int bits;
            public int capacity;
            public int size;
            public int mask;
            public int index;
        }

        private int index = 0;                // position in the sequence, wraps at capacity

        private int[]  state = new int[31];   // 31 is prime
        private int    size = 0;
        private int    capacity = 0;
        private int    mask = 0;
        private int    bits = 0;

        /**
         * Create a generator for a sequence of the given size.
         * @param size size of the sequence
         */
        public Generator(int size) {
            setSize(size);
        }

        public Generator(State state) {
            restore(state);
        }

        /*
         * Reseed the state from the system properties and the clocks.
         */
        private void reset(boolean custom) {
            index = 0;

            // Only this first mix can wipe the state, and only when custom is true. The clock
            // mixes below always build on the existing words.
            mix(System.getProperties().toString(), custom);

            mix("" + System.currentTimeMillis(), false);
            // Mixes the clock once per state word, so 31 times.
            for (@SuppressWarnings("unused") int val : state) {
                mix("" + System.nanoTime(), false);
            }
        }

        private void mix(String seedString, boolean reset) {
            // A null or empty seed leaves the state unchanged.
            if ((seedString == null) || ("".equals(seedString))) { return; }

            // Fills every word with fixed byte patterns chosen by the low four bits of its index,
            // discarding all earlier mixing.
            if (reset) {
                int v = 0;
                for (int i=0; i<state.length; i++) {
                    v = 0;
                    for (int j=0; j<4; j++) {
                        if (((i>>>j) & 1) == 1) {
                            v ^= 0b01011010;
                        } else {
                            v ^= 0b10100101;
                        }
                        if (j<3) { v <<= 8; }
                    }
                    state[i] = v;
                }

            }

            // cyclic chains each word's update into the next one. It starts from the last word, so
            // the first update depends on it.
            int cyclic = state[state.length-1];

            int index = 0;
            // The seed string is applied state.length times. The write position wraps around the
            // array.
            for(int i=0; i<state.length; i++) {
                for(int j=0; j<seedString.length(); j++) {
                    state[index] ^= seedString.charAt(j);
                    state[index] = (state[index] << 1) | (state[index] >>> 31);
                    state[index] ^= cyclic;
                    state[index] = (state[index] << 1) | (state[index] >>> 31);
                    cyclic = state[index];
                    index++;
                    index %= state.length;
                }
            }
        }


        //= ================================================================
        // Largest accepted sequence size
        private final static int MAX_BUFFER = 0x3FFFFFFF;

        //= ================================================================
        // algorithm helpers

        private int maskAnd(int a, int b) {
            return (a ^ b) & mask;
        }

        private int addMasked(int a, int b) {
            return (a + b) & mask;
        }

        /**
         * Rotates left within the mask width, carrying the top bit back to bit 0. The count is
         * reduced modulo bits.
         */
        private int rotate(int a, int b) {
            if (bits <= 0) { return a; }
            b = b % bits;
            int signMask = (mask>>>1) + 1;
            for(int i=0; i<b; i++) {
                if ((a & signMask) != 0) {
                    // carry the top bit round to bit 0
                    a = ((a << 1) & mask) | 1;
                } else {
                    a = (a << 1) & mask;
                }
            }
            return a;
        }

        /**
         * Reverses the bit order within the mask width. With mask 7, 1 (001) becomes 4 (100) and 6
         * (110) becomes 3 (011).
         */
        private int interleave(int a) {
            int reducedMask = (mask>>>1) + 1;
            int r = 0;
            while ((a>0) && (reducedMask>0)) {
                if ((a & 1) != 0) { r |= reducedMask; }
                reducedMask >>>= 1;
                a >>>= 1;
            }
            return r;
        }

        /**
         * Step the index forwards or backwards and scramble it until the
         * result is below size (or capacity attempts are used up).
         */
        private int generate(boolean increment) {
            // Starting at size forces at least one attempt. If every attempt lands at or above
            // size, the last scrambled value is returned anyway.
            int newIndex = size;
            for (int j = 0; j<capacity && newIndex>=size; j++) {
                if (increment) {
                    index = (index+1) % capacity;
                } else {
                    index = (index-1) % capacity;
                }
                newIndex = index;

                for (int position = 0; position<state.length; position++) {
                    newIndex = rotate(newIndex, 1);

                    int hit = state[position];
                    for (int x = 0; x<bits; x++) {
                        int value = (hit + position + x);
                        // The low two bits of hit pick the operation. Shifting hit each round lets
                        // later bits pick later operations.
                        switch (hit & 3) {
                            case 0:
                                // reverse interleave
                                newIndex = interleave(newIndex);
                                break;
                            case 1:
                                // rotate...
                                newIndex = rotate(newIndex, value);
                                break;
                            case 2:
                                // serialized add
                                newIndex = addMasked(newIndex, value);
                                break;
                            case 3:
                                // serialized xor
                                newIndex = maskAnd(newIndex, value);
                                break;
                        }

                        hit >>>= 1;
                    }
                }// /scramble
            }// /successive scramble

            return newIndex;
        }

        /**
         * Return the size of the sequence.
         * @return sequence size
         */
        synchronized public int getSize() {
            return size;
        }

        /**
         * Set random linear seq size
         * @param size new randomseed size
         */
        synchronized public void setSize(int size) {
            this.size = size;

            // calculate mask over size (testing against >> power of 2)

            // find the right power of 2
            capacity = 1;
            // A non-positive size stores 0 and returns before bits, mask or the state are
            // recomputed.
            if (this.size<=0)  {
                this.size = 0;
                return;
            }
            // Clamping to 2^30-1 keeps capacity at or below 2^30, so the shift below cannot
            // overflow.
            if (this.size>MAX_BUFFER) { this.size = MAX_BUFFER; }
            bits = 0;
            // capacity becomes the smallest power of two that is at least size. Size 100 gives
            // capacity 128, mask 127, and bits 7, which drops to 6 below.
            while (capacity<this.size) {
                bits++;
                capacity <<= 1;
            }

            // shift down one less to capture the right buffer value
            if (bits>1) { bits--; }
            mask = capacity - 1;

            // if needed, reinitialize and reset
            if ((state == null) || (index >= capacity)) {
                reset(false);
            }

            // Every accepted size reseeds the state and restarts the sequence at index 0.
            reset(false);
        }

        /**
         *  Return next random sequence member value (after increment)
         */
        synchronized public int next() {
            return generate(true);
        }

        public State snapshot() {
            State result = new State();
            // The snapshot holds a copy of the array, so later mixing of this generator leaves it
            // as it was.
            result.state = this.state.clone();
            result.bits = bits;
            result.capacity = capacity;
            result.mask = mask;
            result.size = size;
            result.index = index;
            return result;
        }

        public void restore(State state2) {
            // Adopts the given array by reference, with no checks on the values.
            this.state = state2.state;
            bits = state2.bits;
            capacity = state2.capacity;
            mask = state2.mask;
            size = state2.size;
            index = state2.index;
        }
    }
}
