package ctd.util.task.schedule;

import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * 计划任务(Quartz job)的基类:Spring 按 JobDataMap 及调度器上下文注入任务的属性(如 setStore),
 * 子类在 executeInternal 中完成工作
 */
public abstract class Task extends QuartzJobBean {

}
