-- The myschool database as the app reads and writes it (SQL Server, T-SQL).

-- Attendance register: one row a student a month; each day has a first and a second half,
-- holding P, A, L or S.
CREATE TABLE std_register (
    add_num varchar(20),
    name nvarchar(100),
    father nvarchar(100),
    curr_class nvarchar(50),
    year int,
    month_number int,
    [1_1st] varchar(1), [1_2nd] varchar(1),
    [2_1st] varchar(1), [2_2nd] varchar(1),
    [3_1st] varchar(1), [3_2nd] varchar(1),
    [4_1st] varchar(1), [4_2nd] varchar(1),
    [5_1st] varchar(1), [5_2nd] varchar(1),
    [6_1st] varchar(1), [6_2nd] varchar(1),
    [7_1st] varchar(1), [7_2nd] varchar(1),
    [8_1st] varchar(1), [8_2nd] varchar(1),
    [9_1st] varchar(1), [9_2nd] varchar(1),
    [10_1st] varchar(1), [10_2nd] varchar(1),
    [11_1st] varchar(1), [11_2nd] varchar(1),
    [12_1st] varchar(1), [12_2nd] varchar(1),
    [13_1st] varchar(1), [13_2nd] varchar(1),
    [14_1st] varchar(1), [14_2nd] varchar(1),
    [15_1st] varchar(1), [15_2nd] varchar(1),
    [16_1st] varchar(1), [16_2nd] varchar(1),
    [17_1st] varchar(1), [17_2nd] varchar(1),
    [18_1st] varchar(1), [18_2nd] varchar(1),
    [19_1st] varchar(1), [19_2nd] varchar(1),
    [20_1st] varchar(1), [20_2nd] varchar(1),
    [21_1st] varchar(1), [21_2nd] varchar(1),
    [22_1st] varchar(1), [22_2nd] varchar(1),
    [23_1st] varchar(1), [23_2nd] varchar(1),
    [24_1st] varchar(1), [24_2nd] varchar(1),
    [25_1st] varchar(1), [25_2nd] varchar(1),
    [26_1st] varchar(1), [26_2nd] varchar(1),
    [27_1st] varchar(1), [27_2nd] varchar(1),
    [28_1st] varchar(1), [28_2nd] varchar(1),
    [29_1st] varchar(1), [29_2nd] varchar(1),
    [30_1st] varchar(1), [30_2nd] varchar(1),
    [31_1st] varchar(1), [31_2nd] varchar(1)
);

-- Students of each section, looked up by admission number.
CREATE TABLE admission (
    add_num varchar(20),
    name nvarchar(100),
    father nvarchar(100),
    curr_class nvarchar(50)
);
CREATE TABLE new_admission (
    add_num varchar(20),
    name nvarchar(100),
    father nvarchar(100),
    curr_class nvarchar(50)
);
CREATE TABLE addmiddle (
    add_num varchar(20),
    name nvarchar(100),
    father nvarchar(100),
    curr_class nvarchar(50)
);
CREATE TABLE addprimary (
    add_num varchar(20),
    name nvarchar(100),
    father nvarchar(100),
    curr_class nvarchar(50)
);
CREATE TABLE addnursery (
    add_num varchar(20),
    name nvarchar(100),
    father nvarchar(100),
    curr_class nvarchar(50)
);
CREATE TABLE addcollege (
    add_num varchar(20),
    name nvarchar(100),
    father nvarchar(100),
    curr_class nvarchar(50)
);

-- Staff, looked up by number.
CREATE TABLE teacher_accounts (
    number varchar(20),
    name nvarchar(100),
    father nvarchar(100),
    designation nvarchar(50)
);

-- Photos taken by the app; its INSERT gives the columns by position.
CREATE TABLE android_data (
    number varchar(20),
    table_name varchar(50),
    picture varbinary(max)
);

-- Outgoing messages: sms_status N (unsent), Y (sent) or W (WhatsApp send failed).
CREATE TABLE all_sms (
    serial int identity(1,1) primary key,
    whatsapp varchar(20),
    mobile varchar(20),
    message nvarchar(4000),
    sms_status varchar(1) DEFAULT 'N',
    sent_from varchar(20),
    sent_on datetime
);

-- Marks of school and college examinations and daily tests.
CREATE TABLE school_exams (
    add_num varchar(20),
    subject nvarchar(50),
    total_marks int,
    obtained_marks int,
    entry_date datetime
);
CREATE TABLE school_tests (
    add_num varchar(20),
    subject nvarchar(50),
    total_marks int,
    obtained_marks int,
    entry_date datetime
);
CREATE TABLE college_exams (
    add_num varchar(20),
    subject nvarchar(50),
    total_marks int,
    obtained_marks int,
    entry_date datetime
);
CREATE TABLE college_tests (
    add_num varchar(20),
    subject nvarchar(50),
    total_marks int,
    obtained_marks int,
    entry_date datetime
);
