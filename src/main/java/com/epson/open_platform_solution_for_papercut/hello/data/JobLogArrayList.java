package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

/**
 * JobLogDataのリストをクラス化したもの
 */
public class JobLogArrayList extends ArrayList<JobLogData> {

}
