package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

/**
 * JobStateDataのリストをクラス化したもの
 */
public class JobStateArrayList extends ArrayList<JobStateData> {
}
