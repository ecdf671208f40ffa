package io.gallero.sdk.process

import android.util.SparseArray

enum class ImageFilterType(
    /**
     * Returns the code of filter. It should be used in native methods.
     *
     * @return a code of filter
     * @see ImageFilterType.getByCode
     */

    val code: Int,
    /**
     * Returns the name of filter.
     *
     * @return name of filter
     */
    val filterName: String
) {

    NONE(0, "none"),
    COLOR_ENHANCED(1, "color_enhanced"),
    GRAYSCALE(2, "grayscale"),
    BINARIZED(3, "binarized"),
    COLOR_DOCUMENT(4, "color_document"),
    PURE_BINARIZED(11, "pure_binarized"),
    BACKGROUND_CLEAN(13, "background_clean"),
    BLACK_AND_WHITE(14, "black_and_white");

    companion object {

        /**
         * Maps filter codes to constants and is filled once when the companion object initialises.
         * The codes have gaps (11, 13, 14), so an ordinal or array index cannot stand in for this
         * lookup.
         */
        private val code2Type = SparseArray<ImageFilterType>()

        init {
            for (type in ImageFilterType.values()) {
                code2Type.put(type.code, type)
            }
        }

        /**
         * Returns Filtration Type value by filter code.
         *
         * @param code the code of filter
         * @return a Filtration Type
         * @throws IllegalStateException if Filtration Type by given code not found
         */
        fun getByCode(code: Int): ImageFilterType {
            // An unknown code throws instead of falling back to NONE, so a caller passing a code
            // not listed above fails here.
            return code2Type.get(code) ?: throw IllegalStateException("No Optimization type for code: $code")
        }
    }
}
