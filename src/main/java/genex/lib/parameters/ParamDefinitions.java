/*
 * Holds the preference node name, the suffix appended to keys for pattern entries, and two enums
 * whose toString returns the stored key text rather than the constant name.
 */
package genex.lib.parameters;

public class ParamDefinitions{
    public static String PROCESS_BY_IMAGE = "SAVE_BY_IMAGE";
    public static String PREFS_ROOT = "zaltetra";
    public static String PATTERN_SUFFIX = "_PATTERN";

    public enum Key{
        INPUT_DIR("INPUT_DIR"),
        /**
         * The constant name and the stored text differ: GT_DIR is saved as LABEL_DIR.
         */
        GT_DIR("LABEL_DIR"),
        CLASSIFIER_NAME("CLASSIFIER_NAME"),
        OUTPUT("OUTPUT_DIR");

        private final String text;

        Key(String text){
            this.text = text;
        }

        @Override
        public String toString(){
            return this.text;
        }
    }

    @Deprecated
    public enum PatternKey{
        INPUT_PATTERN("INPUT_PATTERN"),
        LABEL_PATTERN("LABEL_PATTERN");

        private final String text;

        PatternKey(String text){
            this.text = text;
        }

        @Override
        public String toString(){
            return this.text;
        }
    }
}
