/*
 * Tree node: data is the option and children are its sub-options, nested to any depth.
 */
package com.peltavia.doctor.entity;

import java.util.List;

/**
 * 带下级的选项，如省份和它的城市
 */
public class IdAndNameSelect {
	public IdAndName data;
	public List<IdAndNameSelect> children;
}
