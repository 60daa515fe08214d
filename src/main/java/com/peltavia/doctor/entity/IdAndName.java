/*
 * Selectable option record. It is Serializable so it can travel as an Intent or Bundle extra.
 */
package com.peltavia.doctor.entity;

import java.io.Serializable;

/**
 * 医院、职称、科室、专长等选项
 */
public class IdAndName implements Serializable {
	public int id;
	public String name;
	// 科室对应的实际科室id
	public int realDepartmentId;
	// 是否选中
	public boolean isSelect;
}
