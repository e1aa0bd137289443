package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.task.server.dao.SchedulerDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public abstract class RunTask extends BGLogger implements Runnable, Serializable {
   private int queueId = 0;
   /**
    * Transient, so after deserialization setup is null until init is called again.
    */
   protected transient Setup setup;
   
   public void setQueueId(int id)
   {
      queueId=id;
   }
   
   public int getQueueId()
   {
      return queueId;
   }

   public abstract String getDescription();
   
   public  RunTask init(Setup setup)
      throws Exception
   {
      this.setup = setup;
      return this;
   }
   
   /**
    * The queue row is removed after executeTask finishes, even if it throws; if it throws, no
    * time is logged.
    */
   public final void run()
   {
      Date startTime = new Date();
      Date finishTime;
      try
      {
         executeTask();
      }
      finally
      {
         finishTime = new Date();
         removeMyselfFromTable();
      }
      getLogger().info( "RunTask finished time = " + (finishTime.getTime() - startTime.getTime()) + " ms." );
   }

   /**
    * A queueId of 0 or less means the task was never read from the queue, so there is no row to
    * delete.
    */
   protected void removeMyselfFromTable()
   {
      if ( queueId<=0 )
      {
         return;
      }

      Connection con = setup.getDBConnectionFromPool();
      try
      {
         new SchedulerDao( con ).deleteCurrentRunTask( queueId );
      }
      catch ( Exception e )
      {
         e.printStackTrace();
      }
      finally
      {
         ServerUtils.closeConnection( con );
      }
   }

	protected abstract void executeTask();

   /**
    * Уникальный хеш для проверки. По этому хешу будет определятся может ли задача
    * быть поставлена в очередь на выполнение после уже имеющихся. Все задачи с таким же хешем будут удалены из очереди.
    */
   public String getUniqueKeyQueue()
   {
      return null;
   }

   /**
    * Уникальный хеш для проверки. По этому хешу будет определятся может ли задача
    * быть поставлена в очередь на ВЫПОЛНЕНИЕ. Задачи с таким же хешем будут пропущены при выполнении
    */
   public String getUniqueKeyParallel()
   {
      return null;
   }
}
