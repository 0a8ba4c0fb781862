package com.braleria.pkschools;

/**
 * Marks entry for college daily tests: the schoolsexams screen writing college_tests.
 */
public class collegetest extends schoolsexams {
    @Override
    protected String marksTable() {
        return "college_tests";
    }
}
