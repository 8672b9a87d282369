package com.torrotix.anthill3.domain.task.yesnotask;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.task.Task;
import com.torrotix.anthill3.domain.task.TaskFactory;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Factory for creating and restoring yes/no tasks.
 */
public class YesNoTaskFactory
    extends TaskFactory {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static YesNoTaskFactory instance = new YesNoTaskFactory();

    public static YesNoTaskFactory getInstance() {
        return instance;
    }

    /**
     * Call this factory method to create a YesNoTask with required fields.
     * 
     * @param roleId The ID of the role for which to answer the yes/no question.
     * @param questionText The text of the question to ask.
     * @return A newly formed, and fully valid YesNoTask.
     */
    public YesNoTask create(Long roleId, String questionText) {
        // A new task starts unanswered, so questionAnswer is false and verify passes until someone
        // answers yes.
        YesNoTask result = new YesNoTask();

        // set the mandatory fields
        result.setCreationDate(new Date());
        result.setExpirationDate(null);
        result.setQuestionText(questionText);
        result.setRoleId(roleId);
        result.setNew(true);
        result.setUserWhoCompletedId(null);

        return result;
    }

    /**
     * This method will fetch all the yes/no tasks in a project 
     * based on array of criteria that is passed in, limiting the result set accordingly
    */
    public YesNoTask[] getYesNoTasks(Project project, String stamp, 
            Boolean completed, Integer start, Integer count)
    throws PersistenceException {
        YesNoTask[] result = null;

        UnitOfWork uow = UnitOfWork.getCurrent();
        // A null project sends a null id. Every other criterion, null included, goes to
        // restoreTasks unchanged.
        GenericDelegate delegate = new GenericDelegate(Task.class, 
                "restoreTasks", new Class[] {Long.class, String.class, Boolean.class, Integer.class, Integer.class}, 
                (project == null) ? null : project.getId(), stamp, completed, start, count);

        Task[] tasks = (Task[]) uow.executeDelegate(delegate);
        List<YesNoTask> taskList = new ArrayList<YesNoTask>(tasks.length);
        // restoreTasks can return other task kinds, which are dropped here. The result may
        // therefore hold fewer than count entries: ten rows with three other tasks yield seven.
        for (Task task: tasks) {
            if (task instanceof YesNoTask) {
                taskList.add((YesNoTask)task);
            }
        }
        result = taskList.toArray(new YesNoTask[0]);
        
        return result;
    }
}
