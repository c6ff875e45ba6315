/*
 * Records whether a package lookup has run and the install info it found.
 */
package core;

import android.content.pm.PackageInfo;

/** 一个包查过没有（resolved），查到的安装信息（info，没装是 null）。 */
public final class PackageState {
    public boolean resolved;
    public PackageInfo info;
}
