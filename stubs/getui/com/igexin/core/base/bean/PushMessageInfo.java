// Stand-in for the GeTui push SDK's PushMessageInfo: the push message a download or statistic belongs to.
package com.igexin.core.base.bean;

public class PushMessageInfo {
}
