/*
 * Stores the switch per thread through static methods, so each thread sees only the value it set
 * itself.
 */
package kd.bos.entity.report;

/*
 * 查询报表数据时是否读取二次过滤的临时表，true表示读取过滤表，false表示不读过滤表，默认true
 */
public class ReportResultReadOption {
    private static ThreadLocal<Boolean> read2ndFilterData = new ThreadLocal<>();

    private ReportResultReadOption(){
    }

    public static boolean isRead2ndFilterData(){
        Boolean op = read2ndFilterData.get();
        // Threads that never called the setter read true.
        if(op == null){
            return true;
        }
        return op;
    }

    public static void setRead2ndFilterData(boolean val){
        read2ndFilterData.set(val);
    }

}
