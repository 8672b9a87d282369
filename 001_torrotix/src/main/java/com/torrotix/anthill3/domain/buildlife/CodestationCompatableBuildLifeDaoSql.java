package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Persistent;

public class CodestationCompatableBuildLifeDaoSql<T extends Persistent> extends DaoSql<T> {
}
