/*
 * Deletes one build life and persists the deletion, after printing a report of it to the command
 * output: each status name, each stamp value, how many other build lives use it, its age, and any
 * reasons given. The deletion from delete() takes effect only when the unit of work from
 * UnitOfWork.getCurrent() commits, and a failed commit cancels that unit of work and surfaces as a
 * CommandException.
 */
package com.torrotix.anthill3.command.buildlife;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStamp;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStatus;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Set;

public class DeleteBuildLifeCommand extends Command {

    private static final long serialVersionUID = 1538780176643992101L;
    
    private BuildLife buildLife = null;
    private String[] reasons = null;

    public DeleteBuildLifeCommand(Set<String> secureValues, BuildLife buildLife) {
        super(secureValues);

        this.buildLife = buildLife;
    }

    /**
     * Package-private; reasons are printed under the report only when the array is non-null and
     * non-empty.
     */
    DeleteBuildLifeCommand(Set<String> secureValues, 
            BuildLife buildLife, String[] reasons) 
    {
        super(secureValues);

        this.buildLife = buildLife;
        this.reasons = reasons;
    }
    
    /**
     * @return Returns the buildLife.
     */
    public BuildLife getBuildLife() {
        return buildLife;
    }

	public String getSuggestedCommandName() {
		// Tolerates a null build life, giving "Delete BuildLife: null".
		return "Delete BuildLife: " + (buildLife ==null ?null:buildLife.getId());
	}

	@Override
	public Object execute() throws CommandException {
        // Unlike the name above, execute needs a non-null build life with a non-null start date
        // (see getAge).
        println("Deleting build life " + buildLife.getId());
        
        BuildLifeStatus[] blsArray = buildLife.getStatusArray();
        println("has " + blsArray.length + " statuses:");
        for (int i = 0; i < blsArray.length; i++) {
            println("\t" + blsArray[i].getStatus().getName());
        }
        
        BuildLifeStamp[] blsmpArray = buildLife.getStampArray();
        println("has " + blsmpArray.length + " stamps:");
        for (int i = 0; i < blsmpArray.length; i++) {
            println("\t" + blsmpArray[i].getStampValue());
        }
        
        println("in use by " + buildLife.getParentBuildLifeArray().length + " other buildlifes");
        long ageMillis = getAge(buildLife);
        // Integer division truncates: 90,000,000 ms gives 25 hours, printed as "1 days 1 hours".
        long ageTotalHours = (ageMillis / 1000 / 60 / 60);
        println("age of buildlife is " + (ageTotalHours / 24) + " days "+ (ageTotalHours % 24) + " hours");

        if ((reasons != null) && (reasons.length > 0)) {
            println("Deleted due to:");
            for (int i = 0; i < reasons.length; i++) {
                println("\t" + reasons[i]);
            }
        }
        
        // The deletion is only persisted by the commit below.
        buildLife.delete();
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        // persist the changes to the database
        try {
            uow.commit();
        }
        catch (PersistenceException e) {
            try {
                // A failure of cancel itself is swallowed so the commit's exception e is the one
                // rethrown.
                uow.cancel();
            }
            catch (PersistenceException ignored) {}
            
            throw new CommandException(e);
        }
        
        return null;
	}


    public long getAge(BuildLife life) {
        long nowMillis = System.currentTimeMillis();
        long startMillis = life.getStartDate().getTime();
        
        return (nowMillis - startMillis);
    }
}
