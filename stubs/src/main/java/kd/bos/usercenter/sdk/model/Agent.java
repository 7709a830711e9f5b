// Stand-in for the user centre's AI agent: the user centre can't be had here, so none is ever given.
package kd.bos.usercenter.sdk.model;

public class Agent {
}
