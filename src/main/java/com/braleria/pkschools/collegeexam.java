package com.braleria.pkschools;

/**
 * Marks entry for college examinations: the schoolsexams screen writing college_exams.
 */
public class collegeexam extends schoolsexams {
    @Override
    protected String marksTable() {
        return "college_exams";
    }
}
