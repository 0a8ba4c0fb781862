package com.braleria.pkschools;

/**
 * Marks entry for school daily tests: the schoolsexams screen writing school_tests.
 */
public class schoolstest extends schoolsexams {
    @Override
    protected String marksTable() {
        return "school_tests";
    }
}
