/*
 * Holds a sterilizer group's id and display text; the id can be set but has no getter here.
 */
package com.dravotro.disinfectsystem.common.sterilizerGroup;

/**
 * One sterilizer group option.
 */
public class SterilizerGroup {

    private Long id;

    private String optionText;

    public void setId(Long id) {
        this.id = id;
    }

    public String getOptionText() {
        return optionText;
    }

    public void setOptionText(String optionText) {
        this.optionText = optionText;
    }
}
