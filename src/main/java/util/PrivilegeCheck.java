package util;

public class PrivilegeCheck {
}
