-- Rows the server needs on an empty database; run after schema.sql.
-- Fixed ids the code relies on: admin user 3 (no password until it is first set), system user 4,
-- guest user 5, the resource types and system functions by id. New objects get ids from 10000 on.

INSERT INTO HI_LO_SEQ (SEQ_NAME, HI_VAL) VALUES ('ID', 10000);

INSERT INTO DATABASE_VERSION (VER) VALUES ('3.0');

INSERT INTO SINGLETON (ID, VERSION, CLASS, DATA) VALUES (1, 0,
    'com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings',
    '<server-settings><multicast-ip>228.228.228.228</multicast-ip><multicast-port>65000</multicast-port><repository-event-cache>30</repository-event-cache><is-audited>false</is-audited><merge-build-requests>true</merge-build-requests><show-error-trace>true</show-error-trace><preserve-artifact-timestamps>false</preserve-artifact-timestamps><include-dirs-and-symlinks>false</include-dirs-and-symlinks><include-permissions>false</include-permissions><def-dependency-type>2</def-dependency-type><def-quiet-period-type>ChangeLog</def-quiet-period-type><secure-artifact-sets>false</secure-artifact-sets><explicit-artifact-set-resolves>false</explicit-artifact-set-resolves><admin-lock>false</admin-lock><no-build-if-prior-success>false</no-build-if-prior-success><include-owner>false</include-owner><include-group>false</include-group><log-view-refresh-rate>5</log-view-refresh-rate><throttle-lockout-enabled>false</throttle-lockout-enabled><default-forced-builds>true</default-forced-builds><enforce-complex-passwords>true</enforce-complex-passwords><minimum-password-length>1</minimum-password-length><property-list/><max-backups>100</max-backups><allow-dual-sessions>false</allow-dual-sessions><allow-guest>false</allow-guest><allow-login-cookie>true</allow-login-cookie><allow-auto-complete>false</allow-auto-complete><job-priority>10</job-priority><dep-conflict-detection>0</dep-conflict-detection><merge-manual-requests>true</merge-manual-requests><dashboard-graph-visibility>true</dashboard-graph-visibility><dashboard-project-graph-visibility>true</dashboard-project-graph-visibility><dashboard-workflow-graph-visibility>true</dashboard-workflow-graph-visibility><cascade-props-to-deps>false</cascade-props-to-deps></server-settings>');

-- no password element: a mail server without a password
INSERT INTO SINGLETON (ID, VERSION, CLASS, DATA) VALUES (2, 0,
    'com.torrotix.anthill3.domain.singleton.mailserver.MailServer',
    '<mail-server><name>localhost</name><host>localhost</host><port>25</port><sender/><user-name/><use-tls>false</use-tls><timeout>0</timeout></mail-server>');

-- the cleanup settings, as a new Cleanup has them
INSERT INTO SINGLETON (ID, VERSION, CLASS, DATA) VALUES (3, 0,
    'com.torrotix.anthill3.domain.singleton.cleanup.Cleanup',
    '<cleanup><active>true</active><keep-days-lockable-resources>30</keep-days-lockable-resources><keep-days-operation-workflows>-1</keep-days-operation-workflows><keep-days-operation-misc-jobs>1</keep-days-operation-misc-jobs></cleanup>');

-- the root of the folder tree
INSERT INTO FOLDER (ID, VERSION, NAME, DESCRIPTION, PARENT_ID) VALUES (-1, 0, 'Root', NULL, NULL);

-- the built-in scripts the code names by id (beanshell; a Criteria decides, a priority is returned)
INSERT INTO JOB_PRE_CONDITION_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-1, 0, 'Parents Success',
    'The job runs when all its parent jobs succeeded', 'beanshell',
    'return JobStatus.parentsIn(new JobStatusEnum[] { JobStatusEnum.SUCCESS, JobStatusEnum.SUCCESS_WARN });', 0);
INSERT INTO JOB_PRE_CONDITION_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-2, 0, 'All Ancestors Success',
    'The job runs when all the jobs before it succeeded', 'beanshell',
    'return JobStatus.allAncestorsIn(new JobStatusEnum[] { JobStatusEnum.SUCCESS, JobStatusEnum.SUCCESS_WARN });', 0);
INSERT INTO JOB_PRE_CONDITION_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-3, 0, 'Always',
    'The job always runs', 'beanshell',
    'return new Criteria() { public boolean matches(Object o) { setResultMessage("always"); return true; } };', 0);
INSERT INTO JOB_PRE_CONDITION_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-4, 0, 'Never',
    'The job never runs', 'beanshell',
    'return new Criteria() { public boolean matches(Object o) { setResultMessage("never"); return false; } };', 0);
INSERT INTO STEP_PRE_CONDITION_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (0, 0, 'Never',
    'The step never runs', 'beanshell',
    'return new Criteria() { public boolean matches(Object o) { setResultMessage("never"); return false; } };', 0);
INSERT INTO STEP_PRE_CONDITION_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (1, 0, 'All Prior Success',
    'The step runs when all the steps before it succeeded', 'beanshell',
    'return StepStatus.allPriorIn(new JobStatusEnum[] { JobStatusEnum.SUCCESS, JobStatusEnum.SUCCESS_WARN });', 0);
INSERT INTO STEP_PRE_CONDITION_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (2, 0, 'Prior Success',
    'The step runs when the step before it succeeded', 'beanshell',
    'return StepStatus.priorIn(new JobStatusEnum[] { JobStatusEnum.SUCCESS, JobStatusEnum.SUCCESS_WARN });', 0);
INSERT INTO STEP_PRE_CONDITION_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (3, 0, 'Any Prior Failure',
    'The step runs when any step before it failed', 'beanshell',
    'return StepStatus.anyPriorIn(new JobStatusEnum[] { JobStatusEnum.FAILED, JobStatusEnum.TIMED_OUT, JobStatusEnum.ABORTED });', 0);
INSERT INTO STEP_PRE_CONDITION_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (4, 0, 'Always',
    'The step always runs', 'beanshell',
    'return new Criteria() { public boolean matches(Object o) { setResultMessage("always"); return true; } };', 0);
INSERT INTO STEP_PRE_CONDITION_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (5, 0, 'Prior Failure',
    'The step runs when the step before it failed', 'beanshell',
    'return StepStatus.priorIn(new JobStatusEnum[] { JobStatusEnum.FAILED, JobStatusEnum.TIMED_OUT, JobStatusEnum.ABORTED });', 0);
INSERT INTO WORKFLOW_PRIORITY_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-1, 0, 'Low',
    'Low priority', 'beanshell',
    'return WorkflowPriorityEnum.LOW;', 0);
INSERT INTO WORKFLOW_PRIORITY_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-2, 0, 'Normal',
    'Normal priority', 'beanshell',
    'return WorkflowPriorityEnum.NORMAL;', 0);
INSERT INTO WORKFLOW_PRIORITY_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-3, 0, 'High',
    'High priority', 'beanshell',
    'return WorkflowPriorityEnum.HIGH;', 0);
INSERT INTO POST_PROCESS_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-1, 0, 'PVCS',
    'The PVCS command succeeded when it exits with 0', 'beanshell',
    'return new Criteria() { public boolean matches(Object result) { setResultMessage("exit code " + result.getExitCode()); return result.getExitCode() == 0; } };', 0);
INSERT INTO POST_PROCESS_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-2, 0, 'Ant',
    'The Ant build succeeded when it exits with 0', 'beanshell',
    'return new Criteria() { public boolean matches(Object result) { setResultMessage("exit code " + result.getExitCode()); return result.getExitCode() == 0; } };', 0);
INSERT INTO POST_PROCESS_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-3, 0, 'Exit Code',
    'The command succeeded when it exits with 0', 'beanshell',
    'return new Criteria() { public boolean matches(Object result) { setResultMessage("exit code " + result.getExitCode()); return result.getExitCode() == 0; } };', 0);
INSERT INTO POST_PROCESS_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-4, 0, 'StarTeam Populate Workspace',
    'The StarTeam checkout succeeded when it exits with 0', 'beanshell',
    'return new Criteria() { public boolean matches(Object result) { setResultMessage("exit code " + result.getExitCode()); return result.getExitCode() == 0; } };', 0);
INSERT INTO POST_PROCESS_SCRIPT (ID, VERSION, NAME, DESCRIPTION, LANGUAGE, SCRIPT, CAN_DELETE) VALUES (-5, 0, 'Maven',
    'The Maven build succeeded when it exits with 0', 'beanshell',
    'return new Criteria() { public boolean matches(Object result) { setResultMessage("exit code " + result.getExitCode()); return result.getExitCode() == 0; } };', 0);
INSERT INTO WORK_DIR_SCRIPT (ID, VERSION, NAME, DESCRIPTION, PATH, CAN_DELETE) VALUES (-1, 0, 'Default',
    'A folder per project in the work folder of the agent',
    '${anthill3/work.dir}/${bsh:ProjectLookup.getCurrent().getName()}', 0);

-- the default realms
INSERT INTO AUTHORIZATION_REALM (ID, VERSION, NAME, DESCRIPTION, CLASS, CAN_DELETE, DATA) VALUES (1, 0,
    'Anthill', 'Roles kept in this database',
    'com.torrotix.anthill3.domain.authorization.anthill.AnthillAuthorizationRealm', 0,
    '<realm class="com.torrotix.anthill3.domain.authorization.anthill.AnthillAuthorizationRealm"><initialRoles/></realm>');

INSERT INTO AUTHENTICATION_REALM (ID, VERSION, NAME, DESCRIPTION, CLASS, AUTH_REALM_ID, SECONDARY, SORT_ORDER, CAN_DELETE, DATA) VALUES (1, 0,
    'Anthill', 'Users and passwords kept in this database',
    'com.torrotix.anthill3.domain.authentication.anthill.AnthillAuthenticationRealm', 1, 0, 1, 0,
    '<realm class="com.torrotix.anthill3.domain.authentication.anthill.AnthillAuthenticationRealm"/>');

-- the built-in users and their own roles; the Administrator role holds the admin user
INSERT INTO SEC_USER (ID, NAME, PASSWORD, CAN_DELETE, AUTH_REALM_ID) VALUES (3, 'admin', NULL, 0, 1);
INSERT INTO SEC_USER (ID, NAME, PASSWORD, CAN_DELETE, AUTH_REALM_ID) VALUES (4, 'anthill', NULL, 0, 1);
INSERT INTO SEC_USER (ID, NAME, PASSWORD, CAN_DELETE, AUTH_REALM_ID) VALUES (5, 'guest', NULL, 0, 1);

INSERT INTO SEC_ROLE (ID, NAME, CAN_DELETE, IS_USER_ROLE) VALUES (1, 'Administrator', 0, 0);
INSERT INTO SEC_ROLE (ID, NAME, CAN_DELETE, IS_USER_ROLE) VALUES (3, '1.admin', 0, 1);
INSERT INTO SEC_ROLE (ID, NAME, CAN_DELETE, IS_USER_ROLE) VALUES (4, '1.anthill', 0, 1);
INSERT INTO SEC_ROLE (ID, NAME, CAN_DELETE, IS_USER_ROLE) VALUES (5, '1.guest', 0, 1);

INSERT INTO SEC_USER_ROLE (USER_ID, ROLE_ID) VALUES (3, 3);
INSERT INTO SEC_USER_ROLE (USER_ID, ROLE_ID) VALUES (4, 4);
INSERT INTO SEC_USER_ROLE (USER_ID, ROLE_ID) VALUES (5, 5);
INSERT INTO SEC_USER_ROLE (USER_ID, ROLE_ID) VALUES (3, 1);

-- the kinds of secured objects and the actions on them
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (1, 'Project',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (2, 'System Function',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (3, 'Environment',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>use</name><description>Run workflows in the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (4, 'Workflow',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>execute</name><description>Run the item</description></resource-action><resource-action><name>archive</name><description>Archive build lives of the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (5, 'Codestation Project',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (6, 'Repository',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (7, 'Folder',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (8, 'Library Workflow',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (9, 'Library Job',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (10, 'Script Group',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (11, 'Agent',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>view</name><description>See the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (12, 'Life-Cycle Model',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (13, 'Environment Group',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (14, 'Server',
    '<resource-type><resource-action><name>access</name><description>Log in through the server</description></resource-action><resource-action><name>view</name><description>See the server</description></resource-action><resource-action><name>manage</name><description>Manage the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (15, 'Agent Relay',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>manage</name><description>Manage the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (16, 'Artifact Set',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');
INSERT INTO SEC_RESOURCE_TYPE (ID, NAME, DATA) VALUES (17, 'Request Plan',
    '<resource-type><resource-action><name>read</name><description>View the item</description></resource-action><resource-action><name>write</name><description>Change or delete the item</description></resource-action><resource-action><name>execute</name><description>Run the item</description></resource-action><resource-action><name>security</name><description>Change who may do what with the item</description></resource-action></resource-type>');

-- the system functions, each with its security resource (id + 100) of type System Function
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (1, 'Administration Tab', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (2, 'System Tab', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (3, 'Reporting Tab', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (4, 'Auditing', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (6, 'Repository Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (7, 'Environment Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (9, 'Schedule Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (10, 'Notification Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (11, 'Stamp Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (15, 'Script Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (16, 'Report Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (17, 'Security Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (18, 'Life-Cycle Model Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (19, 'Integration Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (20, 'Server Administration', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (21, 'Restart Workflow', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (22, 'Prioritize Workflow', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (23, 'Delete Runtime History', 0);
INSERT INTO SEC_SYSTEM_FUNCTION (ID, NAME, CAN_DELETE) VALUES (24, 'Manually Add Stamp', 0);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (101, 'Administration Tab', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 1);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (102, 'System Tab', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 2);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (103, 'Reporting Tab', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 3);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (104, 'Auditing', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 4);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (106, 'Repository Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 6);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (107, 'Environment Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 7);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (109, 'Schedule Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 9);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (110, 'Notification Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 10);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (111, 'Stamp Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 11);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (115, 'Script Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 15);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (116, 'Report Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 16);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (117, 'Security Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 17);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (118, 'Life-Cycle Model Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 18);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (119, 'Integration Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 19);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (120, 'Server Administration', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 20);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (121, 'Restart Workflow', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 21);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (122, 'Prioritize Workflow', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 22);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (123, 'Delete Runtime History', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 23);
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (124, 'Manually Add Stamp', 2, 'com.torrotix.anthill3.domain.security.SystemFunction', 24);

-- the security resource of the Root folder (type Folder)
INSERT INTO SEC_RESOURCE (ID, NAME, RESOURCE_TYPE_ID, HANDLE_CLASS, HANDLE_ID) VALUES (100, 'Root', 7, 'com.torrotix.anthill3.domain.folder.Folder', -1);

-- the Administrator role may use every system function
INSERT INTO SEC_PERMISSION (ID, RESOURCE_ID, RESOURCE_ACTION, ROLE_ID, CAN_DELETE)
    SELECT ID + 100, ID, 'read', 1, 0 FROM SEC_RESOURCE WHERE RESOURCE_TYPE_ID = 2;
INSERT INTO SEC_PERMISSION (ID, RESOURCE_ID, RESOURCE_ACTION, ROLE_ID, CAN_DELETE)
    SELECT ID + 200, ID, 'security', 1, 0 FROM SEC_RESOURCE WHERE RESOURCE_TYPE_ID = 2;
