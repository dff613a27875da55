/*
 * Empty class that only carries the data binding BindingBuildInfo annotation.
 */
package com.pririvan.clocall;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class BindingInfo {
}
